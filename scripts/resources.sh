#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): explodes the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and builds the resource package with
# Debian's aapt: target/resources.ap_ for Robolectric, R for com.bravevio.flutter_apprtc and for
# the libraries. The committed com.calvetec.lovebattery.R stays the app's only R.
set -euo pipefail
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
aar=$t/aar
mkdir -p $t/classes $t/generated-sources/r $t/lstar/res/values

for f in $aar/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    # aapt1 knows ids only in the long form.
    [ -d "$d/res/values" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
done

# Debian's framework-res (API 29) lacks android:lStar, which androidx.core declares: a tiny
# framework extension adds it under its real id.
cat > $t/lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > $t/lstar/res/values/public.xml <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I "$fw" -F $t/lstar.apk 2>&1 | { grep -v '^ResourceType W' || true; }

res=()
for d in $aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -I $t/lstar.apk -J $t/generated-sources/r \
  --custom-package com.bravevio.flutter_apprtc --extra-packages "$pkgs" -F $t/resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }
