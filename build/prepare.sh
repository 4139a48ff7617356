#!/usr/bin/env bash
# Android side of the Maven build (generate-sources phase), run from the project root:
#  1. unpacks the AndroidX/Material AARs (main scope onto target/classes, test scope onto
#     target/test-classes) and rewrites the three aapt2-only forms that Debian's aapt 1 rejects;
#  2. runs aapt: R classes for the app and every library/R package the code imports, and the
#     resources apk that Robolectric reads (target/resources.ap_);
#  3. writes com.calrozo.rhythms.BuildConfig and the kotlinx.android.synthetic view properties;
#  4. builds the native stand-ins in stubs/native with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.calrozo.rhythms
# R packages that the code imports beside the app's own
CODE_R_PACKAGES="com.calrozo.LoginUi com.calrozo.firebaseLoginApi com.calrozo.rhythmsUserApi drumpads24.calrozo.com.ref2_utils drumpads24.calrozo.com.ref2_lessonsmanager"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN"

# 1. AARs
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    touch "$dir/.unpacked"
  fi
done

# 2. aapt
res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
packages=$CODE_R_PACKAGES
for dir in "$T"/aar/*/; do
  [ -f "$T/aars/main/$(basename "$dir").aar" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages="$packages $(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
asset_args=()
[ -d src/main/assets ] && asset_args+=(-A src/main/assets)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$(echo $packages | tr ' ' ':')" \
  -F "$T/resources.ap_"

# 3. BuildConfig and kotlinx.android.synthetic
mkdir -p "$GEN/com/calrozo/rhythms"
cat > "$GEN/com/calrozo/rhythms/BuildConfig.java" <<JAVA
package com.calrozo.rhythms;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$APP_PACKAGE";
    public static String buildTime = "$(date -u '+%Y-%m-%d %H:%M')";
}
JAVA
java build/GenerateSynthetic.java src/main/res "$GEN" "$APP_PACKAGE"

# 4. native stand-ins
if compgen -G 'stubs/native/*.c' >/dev/null; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$T/native"
  for c in stubs/native/*.c; do
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
  done
fi
