package soltevan.etc.oneinstance;

import java.io.File;

// told of a later start of the program; its answer is what that start's register returns
public interface OneInstanceListener {

boolean newInstanceCreated(File workingDir, String[] args);

}
