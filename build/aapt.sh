#!/usr/bin/env bash
# Puts the aars that maven-dependency-plugin copied to target/aars to use: their classes go on the
# class path (target/classes), their resources and the app's go through aapt, which writes R for
# the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
framework_res=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/tmp
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  for jar in "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $t/classes -x 'META-INF/*'; done
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # org.osmdroid.wms.R is given in src/main/java
  [ "$pkg" = org.osmdroid.wms ] || pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
