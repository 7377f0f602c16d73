#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from the project root in generate-sources:
# puts the AARs' classes on the class path, compiles src/main/res with Debian's aapt beside the AARs'
# res, writes Robolectric's test_config.properties, and makes the TLS key pair and hosts file that
# point the app's backend host names at the stand-in in stubs/ on this machine.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aars $T/aar-res $T/assets $T/generated-sources/aapt

# 1. Classes of every AAR (copied by maven-dependency-plugin into target/aar-files).
RES_ARGS=()
PKGS=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aars/$name/
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest=$T/classes
  case $name in androidx.test.monitor|androidx.test.espresso.espresso-idling-resource) dest=$T/test-classes ;; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && [ "$dest" = $T/classes ]; then
    rm -rf "$T/aar-res/$name" && cp -r "$d"res "$T/aar-res/$name"
    # aapt 1 does not know <id name="x"/>; it reads the same as <item type="id" name="x"/>.
    find "$T/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done

# 2. The app's res, with public.xml pinning each resource to the number that the app's R.java gives it.
rm -rf $T/app-res && cp -r src/main/res $T/app-res
java scripts/PublicIds.java $T/app-res/values/public.xml src/main/res "${RES_ARGS[@]}" -- \
  src/main/java/com/evdetor/controlrollapp3/R.java src/main/java/me/dm7/barcodescanner/core/R.java
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^me\.dm7\.' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/app-res "${RES_ARGS[@]}" \
  -I $FW --extra-packages "$EXTRA" -J $T/generated-sources/aapt -F $T/resources.ap_
# The app's R and dm7's R are the hand-written ones in src/main/java.
rm -rf $T/generated-sources/aapt/com/evdetor $T/generated-sources/aapt/me

# 3. Where Robolectric finds the resources and manifest.
ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/$T/assets
android_custom_package=com.evdetor.controlrollapp3
PROPS

# 4. The setting that points the code's backend hosts at this machine (stand-in: stubs/java/backend).
HOSTS="www.app-service.example api.attendance-service.example www.appserver.example www.evdetor.com evdetor.com www.requests-service.example"
TLS=$T/stub-tls
if [ ! -f $TLS/trust.jks ]; then
  mkdir -p $TLS
  SAN=$(printf 'dns:%s,' $HOSTS localhost); SAN=${SAN%,}
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$SAN" \
    -keystore $TLS/server.jks -storetype JKS -storepass stubpass -keypass stubpass -noprompt
  keytool -exportcert -rfc -alias stub -keystore $TLS/server.jks -storepass stubpass -file $TLS/stub.pem
  keytool -importcert -alias stub -file $TLS/stub.pem -keystore $TLS/trust.jks -storetype JKS -storepass stubpass -noprompt
fi
echo "${1:-127.0.0.1} $HOSTS" > $TLS/hosts
