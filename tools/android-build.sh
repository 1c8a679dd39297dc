#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and, for "main", makes R for the app
# and for every library package together with the compiled resources Robolectric loads.
#   tools/android-build.sh main <framework-res.apk>   (generate-sources)
#   tools/android-build.sh test                       (generate-test-sources)
set -euo pipefail
mode=$1
target=$PWD/target
classes=$target/classes
[ "$mode" = test ] && classes=$target/test-classes
mkdir -p "$classes"

res_args=() packages=()
while IFS= read -r aar; do
    dir=$target/aar/$mode/${aar#"$target/aars/$mode/"}
    dir=${dir%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
done < <(find "$target/aars/$mode" -name '*.aar' 2>/dev/null | sort)
rm -rf "$classes/META-INF"

[ "$mode" = main ] || exit 0

mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=meltevel.com.hundred_in_1
PROPS
