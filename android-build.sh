#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: puts the code of the AARs and jars that
# pom.xml copied to target/libs into target/classes, makes their resources acceptable to
# Debian's aapt, and has aapt write R for the app and each library package, and the resource
# package (target/app.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar res generated-sources/r
mkdir -p aar res generated-sources/r classes
packages=()
resources=(-S ../src/main/res)
for lib in libs/*; do
    name=$(basename "$lib" | sed 's/\.[a-z]*$//')
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -d classes
        continue
    fi
    unzip -qo "$lib" -d "aar/$name"
    [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d classes
    for jar in "aar/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
    [ -d "aar/$name/res" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)")
    cp -r "aar/$name/res" "res/$name"
    # Four changes that Debian's aapt (API 29) needs: ids declared as items, no format on android:
    # attributes in a styleable, forward id references, and API 31's android:lStar.
    find "res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    find "res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
    resources+=(-S "res/$name")
done
rm -f classes/module-info.class
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F app.ap_
