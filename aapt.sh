#!/usr/bin/env bash
# Does Gradle's Android part of the build, which Maven lacks (pom.xml calls it): puts the classes
# of the AARs on the class paths, then links the resources with Debian's aapt into the R classes of
# Capacitor and AndroidX and into target/resources.ap_, with the assets, for Robolectric.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
mkdir -p $t/aar/x $t/classes $t/test-classes
for dir in classes test-classes; do
  for a in $t/aar/$dir/*.aar; do
    x=$t/aar/x/$(basename "$a" .aar)
    rm -rf "$x"; unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/$dir; done
    [ $dir = classes ] && [ -d "$x/res" ] || continue
    # aapt v1 rejects <id name="…"/>.
    [ -f "$x/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$x/res/values/values.xml"
    res+=(-S "$x/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  done
done
rm -rf $t/assets; mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
[ -d src/test/assets ] && cp -r src/test/assets/. $t/assets/
# --custom-package: aapt writes no com.vallelia.tv.R, so the hand-written one stands.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" -A $t/assets -F $t/resources.ap_
