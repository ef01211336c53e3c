#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.apk, generating the libraries' R classes.
# Usage: scripts/link-resources.sh <build directory> (Maven runs it in generate-sources).
set -euo pipefail
root=$(pwd)
target=$(cd "$1" && pwd)
cap=$root/node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/aapt
res_args=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android

for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name="x"/>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/resources.apk"
# The app's own R is the hand-written one in src/main/java.
rm -f "$gen/es/dalribex/android/R.java"
