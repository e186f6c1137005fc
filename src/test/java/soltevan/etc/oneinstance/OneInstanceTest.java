package soltevan.etc.oneinstance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

public class OneInstanceTest {

@Test
void secondRegisterHandsItsArgumentsToTheFirst() throws Exception
{
	Object[] received = new Object[2];
	OneInstance first = new OneInstance();
	first.addListener((workingDir, args) -> {
		received[0] = workingDir;
		received[1] = args;
		return false;
	});
	assertTrue(first.register(OneInstanceTest.class, new String[0]));
	assertFalse(new OneInstance().register(OneInstanceTest.class, new String[] { "-open", "a.smc" }));
	first.unregister();
	assertEquals(new File("").getAbsoluteFile(), received[0]);
	assertArrayEquals(new String[] { "-open", "a.smc" }, (String[])received[1]);
}

}
