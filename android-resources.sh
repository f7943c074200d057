#!/usr/bin/env bash
# Unpacks the AARs copied under target/aar onto the class paths and links the resources with aapt.
set -euo pipefail
t=target; r=$t/generated-sources/r
rm -rf $t/aar/x $r; mkdir -p $r $t/aar/x $t/android $t/classes $t/test-classes
res=(); pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/aar/$scope/*; do
    n=$(basename "$f"); n=${n%.*}
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$t/aar/x/$n; unzip -qo "$f" -d $d
        for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
        if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
          find $d/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
          res+=(-S $d/res)
        fi ;;
    esac
  done
  rm -rf $out/module-info.class $out/META-INF/versions
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/android/resources.ap_
# The checked-in R.java is the app's R.
rm -rf $r/com/renrolio/link
p=$PWD; mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$p/src/main/AndroidManifest.xml
android_resource_apk=$p/$t/android/resources.ap_
android_custom_package=com.renrolio.link
P
