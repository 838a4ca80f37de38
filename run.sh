#!/bin/bash
# Builds the bravinor plug-in, starts the Accela stand-in and an Eclipse IDE with the plug-in: ./run.sh [WORKSPACE]
# ./run.sh test builds the plug-in and runs its tests.
set -e
cd "$(dirname "$0")"
packages="maven xvfb xauth libswt-gtk-4-jni libswt-cairo-gtk-4-jni libeclipse-ui-ide-application-java
 libequinox-launcher-java libeclipse-ui-navigator-resources-java libeclipse-ui-themes-java libeclipse-e4-ui-swt-gtk-java
 libeclipse-emf-ecore-change-java libequinox-event-java libfelix-scr-java libsac-java libbatik-java libcommons-jxpath-java
 libservlet-api-java libjna-java libjna-platform-java libicu4j-java libxz-java libatinject-jsr330-api-java
 libgeronimo-annotation-1.3-spec-java libeclipse-ui-console-java libeclipse-ui-editors-java"
dpkg -s $packages >/dev/null 2>&1 || { apt-get update -q && apt-get install -y -q --no-install-recommends $packages; }
if [ "$1" = test ]; then exec xvfb-run -a mvn -B verify; fi
mvn -B -q package dependency:build-classpath -Dmdep.outputFile=target/classpath -DskipTests
e=$PWD/target/eclipse
for a in org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.util.promise:1.2.0 \
	org.osgi:org.osgi.util.function:1.2.0 org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 \
	org.eclipse.platform:org.eclipse.swt:3.122.0 org.eclipse.platform:org.eclipse.swt.gtk.linux.$(uname -m):3.122.0; do
	mvn -B -q dependency:copy -Dartifact=$a -DoutputDirectory=$e/plugins
done
bundles=
for j in /usr/lib/eclipse/plugins/*.jar $e/plugins/*.jar $PWD/target/bravinor-*.jar /usr/share/java/{atinject-jsr330-api,batik-css,batik-gui-util,batik-i18n,batik-util,commons-jxpath,geronimo-annotation-1.3-spec,icu4j,jna,jna-platform,sac,servlet-api,xz,org.apache.felix.scr}.jar; do
	case $j in
	*/org.eclipse.osgi_*|*/org.eclipse.equinox.launcher_*) continue ;;
	*/org.eclipse.equinox.common_*|*/org.eclipse.equinox.event_*|*/org.apache.felix.scr.jar) j=$j@2:start ;;
	*/org.eclipse.core.runtime_*) j=$j@start ;;
	esac
	bundles=$bundles,reference:file:$j
done
mkdir -p $e/configuration
cat > $e/configuration/config.ini <<END
osgi.framework=file:$(ls /usr/lib/eclipse/plugins/org.eclipse.osgi_*.jar)
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
END
java -cp target/test-classes:$(cat target/classpath) accela.AccelaServer 8090 admin admin BRAVINOR &
trap "kill $!" EXIT
java -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar -configuration $e/configuration \
	-data "${1:-$HOME/bravinor-workspace}" -consoleLog -nosplash -clean
