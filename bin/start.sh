#!/bin/bash
# The product's start (Debian, as root), with the settings of conf/wfa.env:
#  1. installs MariaDB if missing, lets it read and write files in WFA_TEMP_DIR, starts it, gives the
#     admin account DB_ADMIN_PASSWORD, and runs the setup program (017_ocsetup);
#  2. gets WildFly from Maven Central into server/ (once), with the MariaDB driver as a module;
#  3. writes server/.../standalone-wfa.xml from standalone-full.xml and bin/configure.cli;
#  4. deploys ear/target/wfa.ear (built first if missing), starts WildFly and waits for the deployment.
# bin/start.sh stop  stops the server; bin/start.sh db  only installs and starts MariaDB (for the tests).
set -e
# MariaDB and WildFly run on after this script: they must not keep its caller's descriptors (a lock
# taken around the start would otherwise stay held as long as they run)
for fd in $(ls /proc/$$/fd); do [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
set -a; . conf/wfa.env; set +a
JBOSS_HOME=$ROOT/server/wildfly-$WILDFLY_VERSION
CLI="$JBOSS_HOME/bin/jboss-cli.sh"
DEPLOYMENTS=$JBOSS_HOME/standalone/deployments

stop_server() {
    if [ -x "$CLI" ] && "$CLI" --controller=localhost:$MANAGEMENT_PORT -c --command=:shutdown >/dev/null 2>&1; then
        while "$CLI" --controller=localhost:$MANAGEMENT_PORT -c --command=:read-attribute\(name=server-state\) >/dev/null 2>&1; do sleep 1; done
    fi
}
if [ "$1" = stop ]; then stop_server; exit 0; fi

# 1. MariaDB and the setup program
# libio-socket-ssl-perl: the Perl commands' call-backs (WFAUtil.pm) go to the server over https
if ! command -v mysqld >/dev/null || ! command -v mysqldump >/dev/null || ! command -v 7za >/dev/null \
        || ! perl -MIO::Socket::SSL -e1 2>/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client p7zip-full libio-socket-ssl-perl
fi
# the JDK uses a systemRoot only if its .systemPrefs exists (else it falls back to java.home);
# configure.cli serves /download/ from wfa/download in the temp dir, which must exist at the server's start
mkdir -p "$WFA_TEMP_DIR/wfa/download" "$WFA_TEMP_DIR/wfa/log-download" "$WFA_PREFS_DIR/.systemPrefs" && chmod 1777 "$WFA_TEMP_DIR"
CNF=/etc/mysql/mariadb.conf.d/60-wfa.cnf
# utf8 (3 bytes a character), not MariaDB's utf8mb4: the cache tables' keys must fit the index length limit;
# table names and aliases without regard to case, as the product's SQL writes them (wfa.user AS USER ... user.name)
MYCNF=$(printf '[mysqld]\nsecure_file_priv=%s\ncharacter-set-server=utf8\ncollation-server=utf8_general_ci\nlower_case_table_names=1' "$WFA_TEMP_DIR")
if [ "$(cat $CNF 2>/dev/null)" != "$MYCNF" ]; then
    echo "$MYCNF" > $CNF
    service mariadb stop >/dev/null 2>&1 || true
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "ALTER USER $DB_ADMIN_USER@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('$DB_ADMIN_PASSWORD')"
if [ "$1" = db ]; then exit 0; fi
[ -f ear/target/wfa.ear ] || mvn -B -q install -DskipTests
java -Dwfa.user="$DB_ADMIN_USER" -Dwfa.password="$DB_ADMIN_PASSWORD" -Dwfa.conf=conf/wfa.env -jar 017_ocsetup/target/wfa-setup.jar

# 2. WildFly, the MariaDB driver, the java.security.acl stand-in (stubs/)
stop_server
if [ ! -d "$JBOSS_HOME" ]; then
    mvn -B -q dependency:copy -Dartifact=org.wildfly:wildfly-dist:$WILDFLY_VERSION:tar.gz -DoutputDirectory=server
    tar xzf server/wildfly-dist-$WILDFLY_VERSION.tar.gz -C server && rm server/wildfly-dist-$WILDFLY_VERSION.tar.gz
    # WFA_JAVA_OPTS is set below, at each start
    echo 'JAVA_OPTS="$JAVA_OPTS $WFA_JAVA_OPTS"' >> "$JBOSS_HOME/bin/standalone.conf"
fi
# SevenZipWrapper (the AutoSupport archive) works in WildFly's standalone/tmp/wfa
mkdir -p "$JBOSS_HOME/standalone/tmp/wfa"
if [ ! -d "$JBOSS_HOME/modules/org/mariadb/jdbc" ]; then
    mvn -B -q dependency:copy -Dartifact=org.mariadb.jdbc:mariadb-java-client:2.7.3 -DoutputDirectory=server
    "$CLI" --command="module add --name=org.mariadb.jdbc --resources=server/mariadb-java-client-2.7.3.jar --dependencies=javax.api,javax.transaction.api"
fi
if [ ! -f server/acl.jar ]; then
    javac --patch-module java.base=stubs/java-security-acl -d server/acl stubs/java-security-acl/java/security/acl/Group.java
    jar cf server/acl.jar -C server/acl .
fi
# the installation root (parent of WildFly's home, ExecutionUtils) holds bin/7za, perl/WFAWrapper.pl and WFAUtil.pm
mkdir -p server/bin server/perl
ln -sf "$(command -v 7za)" server/bin/7za
cp 012_command/src/main/perl/WFAWrapper.pl 012_command/src/main/perl/WFAUtil.pm server/perl/
# standalone.sh evals JAVA_OPTS: the quotes keep wfa.system.os, the OS that about and AutoSupport name, one argument
export WFA_JAVA_OPTS="-Xmx3g -XX:MaxMetaspaceSize=1g --patch-module java.base=$ROOT/server/acl.jar --add-exports java.base/java.security.acl=ALL-UNNAMED
 -Djava.util.prefs.systemRoot=$WFA_PREFS_DIR -Djboss.server.temp.dir=$WFA_TEMP_DIR
 -Djboss.http.port=$HTTP_PORT -Djboss.https.port=$HTTPS_PORT -Djboss.management.http.port=$MANAGEMENT_PORT
 -Dhttp.port=$HTTP_PORT -Dhttps.port=$HTTPS_PORT -Dwfa.system.os='$(uname -s) $(uname -r)'"
# the server starts "powershell" from its PATH: the stand-in (stubs/) answers where no PowerShell is installed
export PATH="$PATH:$ROOT/stubs/powershell"

# 3. the server's configuration
cp "$JBOSS_HOME/standalone/configuration/standalone-full.xml" "$JBOSS_HOME/standalone/configuration/standalone-wfa.xml"
"$CLI" --file=bin/configure.cli >/dev/null
# the vault (random, made once in keystore/; vault.cli adds it to the configuration) holds the passphrase of the
# truststores the certificate checks load (SslCertificateUtils): CertificateCAValidation opens the JDK's CA store
# with it, whose passphrase is the JDK's default, changeit
KEYSTORE=$JBOSS_HOME/standalone/configuration/keystore
if [ ! -f "$KEYSTORE/vault.cli" ]; then
    mkdir -p "$KEYSTORE" && rm -f "$KEYSTORE/vault.keystore"
    VAULT_PASSWORD=$(openssl rand -hex 16)
    keytool -genseckey -alias vault -storetype jceks -keyalg AES -keysize 128 -storepass "$VAULT_PASSWORD" -keypass "$VAULT_PASSWORD" \
        -keystore "$KEYSTORE/vault.keystore" 2>/dev/null
    "$JBOSS_HOME/bin/vault.sh" --keystore "$KEYSTORE/vault.keystore" --keystore-password "$VAULT_PASSWORD" --alias vault \
        --salt "$(openssl rand -hex 4)" --iteration 50 --enc-dir "$KEYSTORE/" --vault-block truststore-block \
        --attribute truststore-password --sec-attr changeit | grep '^/core-service=vault:add' > "$KEYSTORE/vault.cmd"
    printf 'embed-server --server-config=standalone-wfa.xml --std-out=discard\n%s\nstop-embedded-server\n' \
        "$(cat "$KEYSTORE/vault.cmd")" > "$KEYSTORE/vault.cli" && rm "$KEYSTORE/vault.cmd"
fi
"$CLI" --file="$KEYSTORE/vault.cli" >/dev/null

# 4. deploy and start
rm -f "$DEPLOYMENTS"/wfa.ear*
cp ear/target/wfa.ear "$DEPLOYMENTS/"
rm -f "$JBOSS_HOME/standalone/log/server.log"
nohup "$JBOSS_HOME/bin/standalone.sh" -c standalone-wfa.xml > server/console.log 2>&1 &
for i in $(seq 300); do
    [ -f "$DEPLOYMENTS/wfa.ear.deployed" ] && break
    [ -f "$DEPLOYMENTS/wfa.ear.failed" ] && { cat "$DEPLOYMENTS/wfa.ear.failed"; echo; exit 1; }
    sleep 1
done
[ -f "$DEPLOYMENTS/wfa.ear.deployed" ] || { echo "wfa.ear did not deploy in 300 s"; exit 1; }
echo "WFA started: http://localhost:$HTTP_PORT https://localhost:$HTTPS_PORT, log $JBOSS_HOME/standalone/log/server.log"
