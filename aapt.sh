#!/bin/sh
# Run by Maven (generate-sources, cwd = project dir) after maven-dependency-plugin copied the AARs to target/aar.
# 1. unpacks each AAR; merges its classes.jar and libs/*.jar into target/classes (so javac and surefire see them)
# 2. runs aapt over src/main/res + every AAR's res: R.java for im.dasher and every library package,
#    and target/resources.ap_ (compiled resources + binary manifest) for Robolectric
# 3. writes com/android/tools/test_config.properties, which tells Robolectric where they are
set -e
command -v aapt >/dev/null || { echo "aapt.sh: needs apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools
res="" pkgs=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  [ -d $d ] || unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && res="$res -S $d/res"
  if [ -s $d/R.txt ] || [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    pkgs="$pkgs $(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
rm -f $T/aar/*.aar   # copied afresh next build, so a changed version leaves nothing stale behind
pkgs=$(echo $pkgs | tr ' ' '\n' | sort -u | grep -vx im.dasher | paste -sd: -)
in="src/main/AndroidManifest.xml src/main/res"; [ -d src/main/assets ] && in="$in src/main/assets" && assets="-A src/main/assets"
cmd="aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk
 -M src/main/AndroidManifest.xml -S src/main/res $res $assets --extra-packages $pkgs
 -J $T/generated-sources/r -F $T/resources.ap_"
# skip aapt (and so javac's recompile of ~30 R.java files) when nothing changed since the last run
if [ ! -f $T/resources.ap_ ] || [ "$cmd" != "$(cat $T/aapt.cmd 2>/dev/null)" ] || [ -n "$(find $in -newer $T/resources.ap_ | head -1)" ]; then
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  $cmd
  echo "$cmd" > $T/aapt.cmd
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
