/*
 * Checks the launch counter and the recharge form that follows two free launches, reading record 1
 * of the Read store and calling RechargeForm's commands directly. The phone's HTTP reaches the
 * test through the JVM's proxy port, where a test either starts its own HttpServer, whose handler
 * logs each request and can hold it on a semaphore, or runs the script under stubs as a separate
 * process. The stores left by two launches are saved once and copied back before each form test.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The trial count and the recharge-card form, over the phone's HTTP. */
public class RechargeTest extends PhoneTestBase {

	/** where the phone's HTTP goes: the JVM's proxy setting, as in the README's start command */
	private static final int PORT = Integer.getInteger("http.proxyPort").intValue();
	/** MicroEmulator's numeric fields take an int, so no card of 12 digits */
	private static final String CARD = "123456789";

	/**
	 * Static, because JUnit makes a new instance for each test: the two slow launches run once per
	 * JVM.
	 */
	private static boolean madeAfterTwoLaunches;

	private HttpServer server;
	private Process standIn;
	/** the request lines and X-Online-Host headers that the test's server got */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** the test's server breaks each connection off after the answer, before its end */
	private boolean cutOff;

	/**
	 * JUnit runs this before the inherited quit, so the servers stop before the game loop ends.
	 */
	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		if (standIn != null) {
			standIn.destroy();
		}
	}

	/** Attempts and status as RechargeManager stores them in record 1 of "Read". */
	private static int[] storedTrial() throws Exception {
		// Record layout: an int of attempts, six UTF strings, then a status byte; the strings are
		// read only to reach that byte.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("Read", 1)));
		int attempts = in.readInt();
		for (int i = 0; i < 6; i++) {
			in.readUTF();
		}
		return new int[] { attempts, in.readByte() };
	}

	private static RechargeForm form(Phone phone) {
		final Display display = Display.getDisplay(phone.midlet);
		assertTrue(Phone.waitUntil(() -> display.getCurrent() instanceof RechargeForm, 3000));
		return (RechargeForm) display.getCurrent();
	}

	private static File afterTwoLaunches() {
		return new File(System.getProperty("user.home"), "after-two-launches");
	}

	/** The launch after the last free one, from the stores that two launches leave. */
	private RechargeForm trialOver() throws IOException {
		File saved = afterTwoLaunches();
		if (!madeAfterTwoLaunches) {
			madeAfterTwoLaunches = true;
			Phone.wipeStorage();
			for (int i = 0; i < 2; i++) {
				Phone.launchKeepingStorage().waitState(60).quit();
			}
			copy(Phone.stores(), saved);
		}
		// Copying only overwrites files it has, so the stores are wiped first and nothing of an
		// earlier test remains.
		Phone.wipeStorage();
		copy(saved, Phone.stores());
		phone = Phone.launchKeepingStorage();
		return form(phone);
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++) {
				copy(new File(from, names[i]), new File(to, names[i]));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The test's own registration server: each request gets the next answer, once let through. */
	private void serve(final Semaphore letThrough, final String... answers) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
			// Each request blocks here until the test releases a permit, so the test can see the
			// in-progress label while the answer is held.
			letThrough.acquireUninterruptibly();
			// Request n gets answer n, and any later one the last: with five answers, a sixth
			// request would still get the fifth.
			byte[] answer = answers[Math.min(requests.size(), answers.length) - 1].getBytes("UTF-8");
			// Length 0 makes HttpServer send a chunked body, and throwing before close leaves it
			// without its end chunk, so the phone never gets a finished response.
			exchange.sendResponseHeaders(200, cutOff ? 0 : answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			if (cutOff) {
				out.flush();
				throw new IOException("cut off");
			}
			out.close();
		});
		server.start();
	}

	private static void submit(RechargeForm form, String card, int networkMode) {
		form.cardField.setString(card);
		form.networkChoice.setSelectedIndex(networkMode, true);
		form.commandAction(form.rechargeCommand, form);
	}

	private static void waitForLabel(final RechargeForm form, final String label) {
		assertTrue(label + ", not " + form.statusItem.getLabel(),
				Phone.waitUntil(() -> label.equals(form.statusItem.getLabel()), 5000));
	}

	@Test
	public void eachLaunchCountsAnAttemptAndTheThirdShowsTheForm() throws Exception {
		Phone.wipeStorage();
		for (int launch = 1; launch <= 2; launch++) {
			phone = Phone.launchKeepingStorage().waitState(60);
			assertEquals(launch, storedTrial()[0]);
			assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
			phone.quit();
		}
		phone = Phone.launchKeepingStorage();
		// The third launch shows the form instead of the canvas, with status 3 both in the manager
		// and in the stored byte.
		assertEquals(3, form(phone).manager.getStatus());
		assertEquals(3, storedTrial()[1]);
	}

	@Test
	public void aCardGoesToTheServerInEitherNetworkMode() throws Exception {
		RechargeForm form = trialOver();
		Semaphore letThrough = new Semaphore(0);
		serve(letThrough, "0\n");

		// an empty card number sends nothing
		submit(form, "", 0);
		// The form still holds only its two input items, the card field and the network choice.
		assertEquals(2, form.size());

		submit(form, CARD, 0);
		waitForLabel(form, "游戏冲值中...");
		// The request is held on the semaphore, so the in-progress label shows before the answer
		// "0" turns it into the refusal label.
		assertTrue(Phone.waitUntil(() -> requests.size() == 1, 5000));
		letThrough.release();
		waitForLabel(form, "冲值卡号错误：");
		form.commandAction(form.retryCommand, form);
		// Retry puts the card field back in the form's first place.
		assertSame(form.cardField, form.get(0));

		submit(form, CARD, 1);
		letThrough.release();
		waitForLabel(form, "冲值卡号错误：");
		// s=3 is the status that the trial-over launch stored, and both requests carry the host in
		// X-Online-Host.
		String query = "/reg.asp?i=&c=" + CARD + "&g=YOUR_APP_ID&v=&p=&s=3 www.gamestudio.example";
		// the proxy mode names the gateway, which only the proxy on this machine sees
		assertEquals("http://10.0.0.172:80" + query, requests.get(0));
		assertEquals("http://www.gamestudio.example" + query, requests.get(1));
	}

	@Test
	public void theStandInRefusesAndRetryShowsTheInputAgain() throws Exception {
		RechargeForm form = trialOver();
		standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/RegistrationServer.java", String.valueOf(PORT)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8"));
		// The first line of its output is awaited before the card is sent.
		assertTrue(out.readLine().startsWith("registration stand-in"));
		submit(form, CARD, 0);
		waitForLabel(form, "冲值卡号错误：");
		// The next line is the request the script logged, with the same query as the other test's.
		assertEquals("GET /reg.asp i=&c=" + CARD + "&g=YOUR_APP_ID&v=&p=&s=3", out.readLine());
		form.commandAction(form.retryCommand, form);
		assertEquals(2, form.size());
		assertSame(form.networkChoice, form.get(1));
	}

	@Test
	public void noServerOrABrokenAnswerShowsTheNetworkErrorAndExitEndsTheApp() throws Exception {
		RechargeForm form = trialOver();
		// No server listens on the port yet, so the card ends in the network-error label.
		submit(form, CARD, 1);
		waitForLabel(form, "联网出错：");
		form.commandAction(form.retryCommand, form);

		// an answer whose connection breaks off is no answer
		cutOff = true;
		// The accepted-card test stores this very answer, and the permits let each request through
		// at once; only the broken connection makes it fail.
		serve(new Semaphore(100), "1\nUSER\nVER\nPARTNER\n2\n");
		submit(form, CARD, 0);
		waitForLabel(form, "联网出错：");
		// A broken answer is not sent again.
		assertEquals(1, requests.size());
		form.commandAction(form.retryCommand, form);
		form.commandAction(form.exitCommand, form);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void anAcceptedCardIsStoredAndTheNextLaunchPlays() throws Exception {
		RechargeForm form = trialOver();
		Semaphore letThrough = new Semaphore(100);
		serve(letThrough, "1\nUSER\nVER\nPARTNER\n2\n");
		submit(form, CARD, 0);
		waitForLabel(form, "冲值成功");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("Read", 1)));
		in.readInt();
		assertEquals("YOUR_APP_ID", in.readUTF());
		assertEquals("USER", in.readUTF());
		assertEquals(CARD, in.readUTF());
		assertEquals("VER", in.readUTF());
		in.readUTF();
		assertEquals("PARTNER", in.readUTF());
		// The stored status, 2, is the answer's last line.
		assertEquals(2, in.readByte());

		form.commandAction(form.backCommand, form);
		final Display display = Display.getDisplay(phone.midlet);
		assertTrue(Phone.waitUntil(() -> display.getCurrent() == phone.canvas, 1000));
		// With the recharge stored, the next launch reaches the menu without asking the server
		// again.
		phone.waitState(60).quit();
		phone = Phone.launchKeepingStorage().waitState(60);
		assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
		assertEquals(1, requests.size());
	}

	@Test
	public void aChangingCheckStatusIsSentAgainUntilTheRetriesRunOut() throws Exception {
		RechargeForm form = trialOver();
		Semaphore letThrough = new Semaphore(100);
		serve(letThrough, "1\n\n\n\n1\n", "1\n\n\n\n4\n", "1\n\n\n\n1\n", "1\n\n\n\n4\n", "1\n\n\n\n1\n");
		submit(form, CARD, 0);
		waitForLabel(form, "验证异常：");
		// Answers whose last line alternates 1 and 4 are asked for four times and the fifth is
		// never used; the second and fourth requests send s=1, the status of the answer before,
		// and the stored status is the fourth answer's 4.
		assertEquals(4, requests.size());
		assertTrue(requests.get(1).contains("&s=1 "));
		assertTrue(requests.get(3).contains("&s=1 "));
		assertEquals(4, storedTrial()[1]);
	}
}
