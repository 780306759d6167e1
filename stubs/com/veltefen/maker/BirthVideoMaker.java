// Stand-in for the app's native video encoder (an ffmpeg built into the APK): runs Debian's ffmpeg.
package com.veltefen.maker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BirthVideoMaker {

	// args[0] is the program name ("ve"); the rest are ffmpeg's arguments. Returns ffmpeg's exit code.
	public int makeBirthVid(String[] args) {
		List<String> command = new ArrayList<String>();
		command.add("ffmpeg");
		command.add("-nostdin");
		command.addAll(Arrays.asList(args).subList(1, args.length));
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
