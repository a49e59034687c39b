#!/bin/sh
# Starts the Eclipse 4.26 IDE workbench from Debian's packaged bundles with this plug-in (build it first: mvn package).
# Extra arguments go to EclipseStarter; WORKSPACE sets the workspace (default target/ws).
set -e
cd "$(dirname "$0")"
C=$PWD/target/config J=/usr/share/java; rm -rf $C; mkdir -p $C
# w BSN VERSION JARS [EXPORTS]: manifest-only directory bundle serving Debian jars that lack (correct) OSGi headers
w() {
  e=${4:-$(for j in $3; do unzip -Z1 $j; done | sed -n 's|/[^/]*\.class$||p' | sort -u | tr / . | sed "s/\$/;version=$2/" | paste -sd,)}
  mkdir -p $C/$1/META-INF; b="$b,reference:file:$C/$1"
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: %s\nExport-Package: %s\n' \
    $1 $2 "$(echo $3 | sed 's/^/external:/; s/ /,external:/g')" "$e" > $C/$1/META-INF/MANIFEST.MF
}
w org.eclipse.swt 3.122.0 $J/org.eclipse.swt.jar
w org.osgi.service.prefs 1.1.1 $J/osgi.cmpn.jar org.osgi.service.prefs\;version=1.1.1,org.osgi.service.event\;version=1.4,org.osgi.util.promise\;version=1.1,org.osgi.util.function\;version=1.1
w bouncycastle 1.72.0 "$J/bcprov.jar $J/bcpg.jar"
for j in /usr/lib/eclipse/plugins/*.jar $J/org.apache.felix.scr.jar $J/icu4j.jar $J/atinject-jsr330-api.jar $J/xml-apis-ext.jar \
    $J/batik-css.jar $J/batik-util.jar $J/batik-gui-util.jar $J/batik-i18n.jar $J/jna.jar $J/jna-platform.jar $J/commons-jxpath.jar \
    $J/xz.jar $J/geronimo-annotation-1.3-spec.jar $J/servlet-api.jar target/bundles/*.jar target/com.st.stm32cube.ide.mcu.sfrview-*.jar; do
  case ${j##*/} in
    org.eclipse.osgi_*|org.eclipse.osgi.services_*) continue ;;
    org.apache.felix.scr.jar|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) s=@2:start ;;
    org.eclipse.core.runtime_*) s=@start ;;
    *) s= ;;
  esac
  b="$b,reference:file:$(realpath $j)$s"
done
echo "osgi.bundles=${b#,}" > $C/config.ini
exec ${JAVA:-java} -cp /usr/lib/eclipse/plugins/org.eclipse.osgi_*.jar org.eclipse.core.runtime.adaptor.EclipseStarter \
  -configuration $C -clean -consoleLog -data ${WORKSPACE:-target/ws} -application org.eclipse.ui.ide.workbench "$@"
