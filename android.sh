# Run by exec-maven-plugin in generate-sources, from the project dir.
set -e
cd target
# 1. The jars of each AAR (classes.jar and libs/*.jar, not lint.jar) into target/classes,
#    or target/test-classes for test scope. unzip -n never overwrites: the project's own
#    classes, compiled over these later, win on re-runs too.
for aar in aar/*/*.aar; do
  [ -f "$aar" ] || continue
  case "$aar" in aar/test/*) dest=test-classes ;; *) dest=classes ;; esac
  rm -rf aar/jars
  unzip -qoj "$aar" '*.jar' -d aar/jars && rm -f aar/jars/lint.jar
  for jar in aar/jars/*.jar; do unzip -qn "$jar" -d "$dest"; done
done
# 2. R.java and the resource apk. aapt 1 can't read android-all: link against framework-res.apk.
mkdir -p generated-sources/r
aapt package -f -m --extra-packages androidx.credentials -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
