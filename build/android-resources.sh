#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths, links all resources with Debian's aapt into
# target/resources.ap_ and generates R for the app and for each library package.
set -euo pipefail
T=target
APP=com.feed.explorer
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 aar folder, $2 class output
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="$T/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null
        done
        echo "$d"
    done
}
libs=$(unpack "$T/aars" "$T/classes")
unpack "$T/test-aars" "$T/test-classes" >/dev/null

# aapt v1 does not take three forms these libraries use.
res_args=()
for d in $libs; do
    [ -d "$d/res" ] || continue
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The app's R classes stay open so that each library's R can extend them.
R="$T/generated-sources/r/${APP//.//}/R.java"
sed -i 's/public static final class/public static class/' "$R"
types=$(grep -oP 'public static class \K\w+' "$R")
for d in $libs; do
    pkg=$(grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml" || true)
    [ -n "$pkg" ] && [ "$pkg" != "$APP" ] || continue
    out="$T/generated-sources/r/${pkg//.//}"
    [ -e "$out/R.java" ] && continue
    mkdir -p "$out"
    { echo "package $pkg;"; echo "public final class R {"
      for t in $types; do echo "    public static final class $t extends $APP.R.$t {}"; done
      echo "}"; } > "$out/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
