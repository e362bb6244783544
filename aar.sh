# Called by the build with every dependency file: unpacks each AAR's classes into target/classes
# and has aapt make the R classes and target/res.apk from this library's and the AARs' resources.
set -e
cd target
mkdir -p classes r aar
for f; do case $f in *.aar)
  n=$((n+1)); a=aar/$n
  unzip -qo $f -d $a
  for j in $a/classes.jar $a/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $a/res ] && S="$S -S $a/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
esac; done
rm -rf aar/*/res/*-v3[0-9]*
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/test/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S --extra-packages ${P#:} -J r -F res.apk
javac -d classes $(find r -name R.java)
