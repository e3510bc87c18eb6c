#!/usr/bin/env bash
# Run by Maven (generate-sources) in the project folder; $1 is Debian's framework-res.apk.
# Unpacks the AndroidX AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts
# their classes on the class path (target/classes, target/test-classes), links the app's res/
# with theirs through Debian's aapt into R.java for every package and target/resources.apk, and
# writes the test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
fw=$1
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for kind in main test; do
  dest=$t/classes; [[ $kind == test ]] && dest=$t/test-classes
  for aar in "$t/aar/$kind"/*.aar; do
    [[ -f $aar ]] || continue
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [[ $kind == main ]] || continue
    if [[ -d $d/res ]]; then
      # aapt 1 rejects the <id name="x"/> shorthand: "Found tag id where item is expected".
      find "$d/res" -path '*values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.brivetor.encoderapp
EOF
