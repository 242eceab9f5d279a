#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks each AAR that Maven copied into
# target/aar, its classes into target/classes (test AARs into target/test-classes), and links the
# app's resources with the libraries' and Capacitor's, and Capacitor's assets, with Debian's aapt2
# into target/resources.apk, writing the libraries' R classes. The app's own R stays src/main/java's.
# Usage: android-build.sh <capacitor module dir> <target dir>
set -euo pipefail
capacitor=$1
target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work/flat" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

packages=()
overlays=()

compile_res() { # name, res dir
  aapt2 compile --dir "$2" -o "$work/flat/$1.zip"
  overlays+=(-R "$work/flat/$1.zip")
}

unpack() { # aar, classes dir
  local name dir package
  name=$(basename "$1" .aar)
  dir=$work/$name
  unzip -q -o "$1" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # API 29's framework has no android:lStar; a local attr keeps core's ColorStateListItem_android_lStar.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$package")
    compile_res "$name" "$dir/res"
  fi
}

for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
done
for aar in "$target"/aar/all/*.aar; do
  if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done

packages+=(com.getcapacitor.android)
compile_res capacitor "$capacitor/src/main/res"
compile_res app "$root/src/main/res"

extra=$(IFS=:; echo "${packages[*]:1}")
aapt2 link -o "$target/resources.apk" -I "$framework" \
  --manifest "$root/src/main/AndroidManifest.xml" \
  -A "$capacitor/src/main/assets" \
  --java "$target/generated-sources/aapt" \
  --custom-package "${packages[0]}" --extra-packages "$extra" \
  --warn-manifest-validation --auto-add-overlay "${overlays[@]}"
