#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) after it copied the Android libraries (AARs) into
# target/aars: unpacks their classes onto the classpath and runs Debian's aapt over the project's
# resources and theirs, writing the R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/aapt
mkdir -p aar classes test-classes generated-sources/aapt
res=() pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  for a in aars/$kind/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # aapt v1 knows API 29 at most, and an id only as <item type="id" .../>.
    for q in "$d"/res/*-v*; do
      v=$(sed -n 's/.*-v\([0-9]\+\)$/\1/p' <<< "$q"); [ -n "$v" ] && [ "$v" -gt 29 ] && rm -rf "$q"
    done
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # The first commit holds this package's R itself.
    [ "$p" = androidx.lifecycle.viewmodel.savedstate ] || pkgs+=("$p")
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/aapt -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
