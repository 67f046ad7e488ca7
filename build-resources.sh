#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy left in target/aar,
# puts their classes in target/classes, and builds R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p "$gen" target/classes
res="-S src/main/res"
pkgs=""
for aar in target/aar/*.aar target/test-aar/*.aar; do
  dir="${aar%-*.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in target/test-aar/*) continue ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J "$gen" -F target/resources.ap_
