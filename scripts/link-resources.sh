#!/usr/bin/env bash
# Links src/main/res with the resources of the AARs that Maven copied to target/aar-files, using
# Debian's aapt, and makes R for this app and for each AAR's package. Also unzips the AARs' classes
# into target/classes (androidx.test ones into target/test-classes) and target/aar-classes.jar, and
# writes the test_config.properties through which Robolectric reads the linked resources.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/aar-jars" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-jars" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 rejects <id name="x"/>, format= on android: attributes and forward @id
        # references in layouts.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#(<attr[^>]*)\s+format="[^"]*"([^>]*name="android:)#\1\2#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    case $name in
        monitor-*|espresso-*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        [ "$classes" = "$target/classes" ] && unzip -qo "$jar" -d "$target/aar-jars" -x 'META-INF/*'
    done
done
rm -f "$target/aar-classes.jar"
jar --create --file "$target/aar-classes.jar" -C "$target/aar-jars" .

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I "$framework_res" -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.syvira.setupwizard
PROPS
