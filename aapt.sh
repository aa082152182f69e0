#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path and makes R and the resource APK with aapt.
# Called by the pom in generate-sources with the build folder.
set -euo pipefail
cd "$(dirname "$0")"
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  while IFS= read -r aar; do
    rel=${aar#"$out"/aars/*/}; dir=$out/aars/exploded/${rel//\//_}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    # exit 11: nothing but META-INF in the jar (support-v4 is such an umbrella)
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    if [ "$scope" = main ]; then
      mkdir -p "$dir/res"
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$out/aars/$scope" -name '*.aar' 2>/dev/null | sort)
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" -0 '' \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixlevan.usarock
PROPS
