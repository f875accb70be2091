#!/usr/bin/env bash
# Builds the builder and runs it in a real Tomcat 9 (from Maven Central) under target/tomcat,
# in the foreground on port 8080: http://localhost:8080/wi3/Login
set -euo pipefail
cd "$(dirname "$0")"
V=9.0.98
T=target/tomcat
W=$T/webapps/wi3
mvn -B -q package -DskipTests
mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$V:zip -DoutputDirectory=target
mvn -B -q dependency:copy -Dartifact=com.h2database:h2:2.2.224 -DoutputDirectory=target
if [ ! -d $T ]; then
   unzip -q target/tomcat-$V.zip -d target && mv target/apache-tomcat-$V $T
   chmod +x $T/bin/*.sh
   sed -i 's|<Context>|<Context crossContext="true">|' $T/conf/context.xml
   PASS=$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')
   sed -i "s|</tomcat-users>|<role rolename=\"manager-script\"/><user username=\"wi3\" password=\"$PASS\" roles=\"manager-script\"/></tomcat-users>|" $T/conf/tomcat-users.xml
   mkdir -p $W && cp -r target/wi3/. $W/
   cp target/h2-2.2.224.jar $T/lib/
   CP=$W/WEB-INF/classes$(printf ':%s' $W/WEB-INF/lib/*.jar)
   printf '%s\n' 'br.com.prisara.devel.BuilderDef d = br.com.prisara.devel.BuilderDef.read();' \
      'd.setWebAppUser("wi3"); d.setWebAppPass("'$PASS'");' \
      'd.setWebAppServer("localhost"); d.setWebAppPort("8080"); d.write();' '/exit' |
      jshell -q -R-Dwi.builder.dir="$PWD/$W" --class-path "$CP" -
fi
cp -r target/wi3/. $W/
exec $T/bin/catalina.sh run
