#!/usr/bin/env bash
# Called by Maven (pom.xml): unpacks the AARs that Maven copied, puts their classes on the class
# paths, and has Debian's aapt make R and the resource apk that Robolectric reads.
set -eu
out=$1
gen="$out/generated-sources/r"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=() packages=()
for aar in "$out"/aar/*/*.aar; do
    classes="$out/classes"
    case "$aar" in */aar/test/*)
        # the test copy holds the main AARs too
        [ -e "$out/aar/main/$(basename "$aar")" ] && continue
        classes="$out/test-classes" ;;
    esac
    dir="$out/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # Debian's aapt reads no <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=tv.ixvebex
PROPS
