#!/usr/bin/env bash
# Build step that the pom runs before compiling: puts the classes of the AARs and jars that
# dependency:copy left in target/aar on the class path, and links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/app.apk (with the assets) and the library R classes.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for f in $t/aar/main/* $t/aar/test/*; do
    into=$t/classes
    case $f in $t/aar/test/*) into=$t/test-classes ;; esac
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d $into; continue; fi
    d=$t/unzipped/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $into
    if [ -d "$d/res" ]; then
        # aapt1 does not know the <id> tag: it takes <item type="id"> instead.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
rm -rf $t/r; mkdir -p $t/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
    -J $t/r --extra-packages $packages --rename-manifest-package com.evmerio.app.staging -F $t/app.apk
# The committed R.java is the app's R; ids are pinned to it in res/values/public.xml.
rm $t/r/com/evmerio/app/R.java
mkdir -p $t/test-classes/com/android/tools
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/$t/app.apk" \
    android_custom_package=com.evmerio.app > $t/test-classes/com/android/tools/test_config.properties
