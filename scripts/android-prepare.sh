#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): Maven can't unpack AARs, so this unzips each AAR
# that maven-dependency-plugin listed, puts its classes on the class path (test-only AARs on the test
# class path), links the app's resources with the AARs' ones through Debian's aapt into R classes
# and a resource apk, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
W=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
main=" $(tr ':' ' ' < "$T/aars-main.txt") "
res=()
packages=()
for aar in $(tr ':' ' ' < "$T/aars-all.txt"); do
  d=$W/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/test-classes
  case "$main" in *" $aar "*) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) reads neither the <id name="x"/> shorthand nor android:lStar,
    # which its framework-res lacks; a local attr keeps the R field androidx.core reads.
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.lanmelix --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanmelix
EOF
