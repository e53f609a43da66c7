#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes go to
# target/classes) and runs aapt: R for the app and every library with resources, and the
# resource package target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
