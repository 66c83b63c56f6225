#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (see pom.xml): puts each AAR's classes.jar
# on the class path (main AARs in target/classes, test-only ones in target/test-classes), links
# the app's resources with the AARs' resources through Debian's aapt into R.java and a resource
# APK, and tells Robolectric where the manifest and that APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
main=$(cat $t/aars-main.txt)
res=()
i=0
for aar in $(tr ':' ' ' < $t/aars-all.txt); do
    i=$((i + 1))
    dir=$t/aar/$i
    unzip -qo "$aar" classes.jar 'res/*' -d "$dir" 2>/dev/null || true
    case ":$main:" in *":$aar:"*) out=$t/classes ;; *) out=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ "$out" = $t/classes ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.garvorix.eric.audiospectrumanalyzer
PROPS
