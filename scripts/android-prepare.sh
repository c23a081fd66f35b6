#!/usr/bin/env bash
# Build helper for an SDK-less Android app built by Maven and tested with Robolectric.
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# the resolved AAR files to target/aar/main (compile scope) and target/aar/test (test scope).
#  1. explodes each AAR; classes.jar (+ libs/*.jar) -> target/classes (test AARs -> target/test-classes)
#  2. aapt: app res + every main AAR's res -> R.java for the app and for each library package,
#     plus the packaged resources (target/resources.ap_) that Robolectric loads
#  3. test-only: a self-signed TLS key (CN/SAN maps.googleapis.com) and a trust store in target/tls
#     (host names come from stubs/hosts, handed to the JVM with -Djdk.net.hosts.file)
set -euo pipefail
basedir=$1 target=$2 pkg=$3 framework=$4 javahome=$5
classes=$target/classes testclasses=$target/test-classes gen=$target/generated-sources/aapt
exploded=$target/aar/exploded
mkdir -p "$classes" "$testclasses" "$gen" "$exploded"
jar="$javahome/bin/jar"

extract() { # extract zip/jar $1 into directory $2
  mkdir -p "$2"
  (cd "$2" && "$jar" xf "$1")
}

res_args=()
pkgs=()
for kind in main test; do
  [ -d "$target/aar/$kind" ] || continue
  dest=$classes; [ "$kind" = test ] && dest=$testclasses
  while IFS= read -r aar; do
    rel=${aar#"$target/aar/$kind/"}
    dir=$exploded/$kind/${rel%.aar}
    rm -rf "$dir"
    extract "$aar" "$dir"
    if [ -f "$dir/classes.jar" ]; then extract "$dir/classes.jar" "$dest"; fi
    for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then extract "$j" "$dest"; fi; done
    rm -f "$dest/META-INF/MANIFEST.MF"
    [ "$kind" = main ] || continue
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    has_res=no
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); has_res=yes; fi
    # an R class is generated for each library that has resources or names some in its R.txt
    if [ -n "$p" ] && { [ "$has_res" = yes ] || [ -s "$dir/R.txt" ]; }; then pkgs+=("$p"); fi
  done < <(find "$target/aar/$kind" -name '*.aar' | LC_ALL=C sort)
done

extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay
     -M "$basedir/src/main/AndroidManifest.xml"
     -S "$basedir/src/main/res" "${res_args[@]}"
     -I "$framework"
     -J "$gen"
     -F "$target/resources.ap_")
if [ -d "$basedir/src/main/assets" ]; then cmd+=(-A "$basedir/src/main/assets"); fi
if [ -n "$extra" ]; then cmd+=(--extra-packages "$extra"); fi
echo "android-prepare: ${cmd[*]}"
"${cmd[@]}"

# ---- test-only TLS material ---------------------------------------------------------
tls=$target/tls
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  kt="$javahome/bin/keytool"
  "$kt" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=maps.googleapis.com" -ext "SAN=dns:maps.googleapis.com,dns:api.example,dns:mivanix.example,dns:backend.example,dns:server.example,dns:mivanix-server.example,dns:api.mivanix.example" \
        -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  "$kt" -exportcert -rfc -alias server -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.pem"
  "$kt" -importcert -noprompt -alias server -file "$tls/server.pem" \
        -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit
fi
