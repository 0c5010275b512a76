/*
 * Tests the proxy launcher against two in-process XML-RPC sub-agents, one configuration form each.
 * Every test loads the forms into a CLauncherImpl, initializes it, makes one lifecycle call, and
 * checks the consolidated result and the steps each sub-agent logged. Both sub-agents serve the
 * same temporary folder, so the per-form script postfix (_a.sh or _b.sh) decides which script each
 * one uses. The "[SubAgent#n] " prefix on the messages tells their steps apart.
 */
package com.zenrano.xlauncher.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrano.xagent.CSubAgent;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLauncherImplTest {
	
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();
	
	private CSubAgent subAgent0;
	private CSubAgent subAgent1;
	
	@Before
	public void startSubAgents() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back when the configuration
		// is written, so the two sub-agents never clash.
		subAgent0 = new CSubAgent(0, temporaryFolder.getRoot());
		subAgent1 = new CSubAgent(0, temporaryFolder.getRoot());
	}
	
	@After
	public void stopSubAgents() {
		subAgent0.stop();
		subAgent1.stop();
	}
	
	/**
	 * The Script postfix param is left out entirely when postfix is null, so a test can build a
	 * form that lacks it.
	 */
	private static String form(String url, String postfix) {
		return "<form name=\"SubAgent\"><param name=\"XML-RPC URL\" value=\"" + url + "\"/>"
				+ "<param name=\"Launcher\" value=\"shell.jar\"/><param name=\"Configuration\" value=\"default\"/>"
				+ (postfix == null ? "" : "<param name=\"Script postfix\" value=\"" + postfix + "\"/>") + "</form>";
	}
	
	/**
	 * The first form always targets subAgent0 with postfix _a.sh, and secondForm is appended as
	 * given, so each caller decides whether the second form is valid.
	 */
	private CLauncherImpl launcher(String secondForm) throws Exception {
		File file = temporaryFolder.newFile();
		Files.writeString(file.toPath(), "<configuration>" + form("http://localhost:" + subAgent0.getPort(), "_a.sh") + secondForm + "</configuration>");
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration(file);
		return launcher;
	}
	
	private CLauncherImpl initializedLauncher() throws Exception {
		CLauncherImpl launcher = launcher(form("http://localhost:" + subAgent1.getPort(), "_b.sh"));
		assertEquals(1, launcher.initialize(1, "SUT", "1.0").getResult());
		return launcher;
	}
	
	private void script(String name, String text) throws Exception {
		// Scripts land under suite/ because the calls use testPath suite and testName test, which
		// the postfix turns into, for example, test_a.sh.
		new File(temporaryFolder.getRoot(), "suite").mkdirs();
		Files.writeString(new File(temporaryFolder.getRoot(), "suite/" + name).toPath(), text);
	}
	
	private static CReturnStatus run(CLauncherImpl launcher) {
		Vector<CParam> paramVector = new Vector<CParam>();
		paramVector.add(new CParam("speed", "fast"));
		return launcher.run(1, "suite", "test", 1, 0, "case", paramVector, "");
	}
	
	/**
	 * Returns an empty string when no step matches, which makes the callers' contains checks fail.
	 */
	private static String message(CReturnStatus status, String prefix) {
		String messages = "";
		for (CExecutionStep executionStep : status.getExecutionSteps()) {
			if (executionStep.getMessage().startsWith(prefix)) {
				messages += executionStep.getMessage() + "\n";
			}
		}
		return messages;
	}
	
	@Test
	public void initializeConnectsEverySubAgent() throws Exception {
		initializedLauncher();
	}
	
	@Test
	public void preRunMergesTheStepsOfEverySubAgent() throws Exception {
		script("test_a.sh", "exit 0");
		script("test_b.sh", "exit 0");
		Vector<CAttribute> attributeVector = new Vector<CAttribute>();
		attributeVector.add(new CAttribute("owner", "qa"));
		CReturnStatus status = initializedLauncher().preRun(1, "suite", "test", attributeVector, "");
		assertEquals(1, status.getResult());
		assertTrue(message(status, "[SubAgent#0] ").contains("test_a.sh found, attributes [owner=qa]"));
		assertTrue(message(status, "[SubAgent#1] ").contains("test_b.sh found, attributes [owner=qa]"));
	}
	
	@Test
	public void runPassesTheParamsToEveryScript() throws Exception {
		// Each script echoes its first argument, so the output shows that the param arrives as one
		// name=value argument.
		script("test_a.sh", "echo A got $1");
		script("test_b.sh", "echo B got $1");
		CReturnStatus status = run(initializedLauncher());
		assertEquals(1, status.getResult());
		assertTrue(message(status, "[SubAgent#0] ").contains("A got speed=fast"));
		assertTrue(message(status, "[SubAgent#1] ").contains("B got speed=fast"));
	}
	
	@Test
	public void postRunReachesEverySubAgent() throws Exception {
		CReturnStatus status = initializedLauncher().postRun(1, "suite", "test");
		assertEquals(1, status.getResult());
		// The expected test_a.sh shows that the test name must reach each sub-agent with its
		// form's postfix appended.
		assertTrue(message(status, "[SubAgent#0] ").contains("postRun test_a.sh"));
		assertTrue(message(status, "[SubAgent#1] ").contains("postRun test_b.sh"));
	}
	
	@Test
	public void terminateReachesEverySubAgent() throws Exception {
		CReturnStatus status = initializedLauncher().terminate();
		assertEquals(1, status.getResult());
		assertTrue(message(status, "[SubAgent#0] ").contains("terminated"));
		assertTrue(message(status, "[SubAgent#1] ").contains("terminated"));
	}
	
	@Test
	public void runConsolidatesTheResults() throws Exception {
		CLauncherImpl launcher = initializedLauncher();
		// The scripts are rewritten after initialize and read again on each run. Both exiting
		// non-zero is expected to give 0. After test_a.sh exits 0, one success and one failure
		// give 3. With subAgent1 stopped, the failing remote call gives 2.
		script("test_a.sh", "exit 1");
		script("test_b.sh", "exit 2");
		assertEquals(0, run(launcher).getResult());
		script("test_a.sh", "exit 0");
		assertEquals(3, run(launcher).getResult());
		subAgent1.stop();
		assertEquals(2, run(launcher).getResult());
	}
	
	@Test
	public void preRunWithAMissingScriptGivesSix() throws Exception {
		// Only test_a.sh exists, so sub-agent 1 reports its script missing and preRun as a whole
		// is expected to give 6.
		script("test_a.sh", "exit 0");
		assertEquals(6, initializedLauncher().preRun(1, "suite", "test", new Vector<CAttribute>(), "").getResult());
	}
	
	@Test
	public void initializeFailsOnABadSubAgentForm() throws Exception {
		// The first form is always valid, yet a missing postfix, a URL without a scheme, or a
		// stopped sub-agent in the second form each make initialize give 2.
		assertEquals(2, launcher(form("http://localhost:" + subAgent1.getPort(), null)).initialize(1, "SUT", "1.0").getResult());
		assertEquals(2, launcher(form("localhost:" + subAgent1.getPort(), "_b.sh")).initialize(1, "SUT", "1.0").getResult());
		subAgent1.stop();
		assertEquals(2, launcher(form("http://localhost:" + subAgent1.getPort(), "_b.sh")).initialize(1, "SUT", "1.0").getResult());
	}
}
