#!/usr/bin/env bash
# Called by the build in target/: unpacks the AARs that Maven copied to aar/ and puts their classes
# into classes/ (those of the test AARs in aar-test/ into test-classes/); then aapt makes R, for the
# app and each AAR's package, and the resource APK app.ap_ that Robolectric loads.
set -e
basedir=$1
rm -rf aar-x gen; mkdir -p aar-x gen classes test-classes
for a in aar-test/*.aar; do
  unzip -qo "$a" classes.jar -d aar-x/test && unzip -qo aar-x/test/classes.jar -d test-classes
done
res=(); pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows only the long form of an id item.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name=("[^"]*") */>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J gen -M "$basedir/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$basedir/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.ap_
