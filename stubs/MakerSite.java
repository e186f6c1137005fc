// Stand-in for the maker's web site www.calcvendor.example, which can't be had here.
// It serves the version file for the update check and takes the Report error form post.
// Run as root: java stubs/MakerSite.java <version>
// It makes a self-signed certificate for www.calcvendor.example with keytool at each start
// and writes the trust store for the program to the temp folder (see README.md).

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MakerSite {

static final String PASSWORD = "changeit";

public static void main(String[] args) throws Exception
{
	String version = args[0];
	File dir = new File(System.getProperty("java.io.tmpdir"));
	File key = new File(dir, "calcvendor-key.p12");
	File cert = new File(dir, "calcvendor.cer");
	File trust = new File(dir, "calcvendor-trust.p12");
	key.delete();
	trust.delete();
	keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=www.calcvendor.example",
			"-ext", "SAN=dns:www.calcvendor.example", "-keystore", key.getPath());
	keytool("-exportcert", "-rfc", "-alias", "site", "-keystore", key.getPath(), "-file", cert.getPath());
	keytool("-importcert", "-noprompt", "-alias", "site", "-file", cert.getPath(), "-keystore", trust.getPath());

	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	keyStore.load(new FileInputStream(key), PASSWORD.toCharArray());
	KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
	keyManagers.init(keyStore, PASSWORD.toCharArray());
	SSLContext ssl = SSLContext.getInstance("TLS");
	ssl.init(keyManagers.getKeyManagers(), null, null);

	HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
	server.setHttpsConfigurator(new HttpsConfigurator(ssl));
	server.createContext("/app/calculator_version.txt", exchange -> {
		byte[] body = version.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		System.out.println("Version file sent: " + version);
	});
	server.createContext("/scripts/formmail/formmail.asp", exchange -> {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("Form received:");
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			System.out.println(URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + ": "
					+ (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
		}
		byte[] body = "Thank you".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	});
	server.start();
	System.out.println("Serving https://www.calcvendor.example on 127.0.0.1:443; trust store: " + trust);
}

static void keytool(String... args) throws Exception
{
	String[] command = new String[args.length + 5];
	command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
	System.arraycopy(args, 0, command, 1, args.length);
	command[args.length + 1] = "-storepass";
	command[args.length + 2] = PASSWORD;
	command[args.length + 3] = "-storetype";
	command[args.length + 4] = "PKCS12";
	if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
		throw new IllegalStateException("keytool failed");
	}
}

}
