#!/usr/bin/env bash
# Run by Maven in generate-sources (argument: the build directory). Maven puts no AAR on a class
# path, so this explodes the AARs that maven-dependency-plugin copied: their classes go into
# classes/ (test-only AARs into test-classes/), and Debian's aapt builds R and the resource apk from
# src/main/res and the AARs' res. Robolectric finds the apk through test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
exploded=$target/aar-exploded
rm -rf "$exploded" "$target/generated-sources/r"
mkdir -p "$exploded" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resdirs=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$exploded/$name" ] && continue
    case $aar in */aar-test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    unzip -q -o "$aar" -d "$exploded/$name"
    for jar in "$exploded/$name"/classes.jar "$exploded/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
    if [ "$classes" = "$target/classes" ] && [ -d "$exploded/$name/res" ]; then
        resdirs+=(-S "$exploded/$name/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resdirs[@]}" \
    --extra-packages androidx.recyclerview:androidx.cardview:androidx.core:com.bumptech.glide \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.cocos2dx.lib
EOF
