/*
 * Builds the launch description of an agent-spawned application: its argument list, its working
 * directory (always ".") and a debug entry-point class name. getDefinitionForType builds the
 * arguments for PROBE, TEST_ENGINE and RUN_TESTS, and returns null for any other type. Outside
 * debug mode the first argument is the launcher executable's path, and then caller-supplied
 * arguments are appended. For RUN_TESTS in enhanced debug mode, the leading arguments come instead
 * from a launch-args file parsed by processEngineLaunchArgsFile.
 */
package com.zaldarex.agent;

import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.utils.systemproperties.InstallLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationDefinition {

	private final AgentSpawnedAppType type;
	private final String workingDirectory;
	private final ApplicationConfigArg[] applicationConfigArgs;
	private final String debugClassName;
	
	private ApplicationDefinition(AgentSpawnedAppType type, ApplicationConfigArg[] args, String workingDirectory, String debugClassName)
	{
		this.type = type;
		this.applicationConfigArgs = args;
		this.workingDirectory = workingDirectory;
		this.debugClassName = debugClassName;
	}
	
	ApplicationConfigArg[] getArgs()
	{
		return applicationConfigArgs;
	}
	
	String getWorkingDirectory()
	{
		return this.workingDirectory;
	}

	AgentSpawnedAppType getAppType()
	{
		return this.type;
	}

	String getDebugClassName()
	{
		return this.debugClassName;		
	}
	
	static ApplicationDefinition getDefinitionForType(final AgentSpawnedAppType type, final List<ApplicationConfigArg> additionalArgs, final DebugMode debugMode)
	{
		ApplicationDefinition def = null;
		final File launcherDir = InstallLocation.getLauncherDirectory();
		switch(type)
		{
		case PROBE:
		{
			final String exe = getFullExePath(launcherDir, "Probe");
			final List<ApplicationConfigArg> applicationConfigArgs = new ArrayList<>();
			// When debug mode is on, the executable path is left out, so the list starts with the
			// program arguments.
			if ( debugMode.isOff() )
			{
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg(exe));				
			}
			applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-p"));
			applicationConfigArgs.add(ApplicationConfigArg.createProcessIdArg());
			applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-m"));
			applicationConfigArgs.add(ApplicationConfigArg.createEventURLArg());
			// "-httpPort 0" is appended at the end unless a caller argument is literally
			// "-httpPort". getValue(0, "") only reads the literal text; a placeholder yields "0"
			// or "" and never matches.
			boolean requireDefaultHTTPPortArg = true;
			if (additionalArgs != null)
			{
				for(ApplicationConfigArg arg: additionalArgs)
				{
					String val = arg.getValue(0, "");
					if ("-httpPort".equals(val))
					{
						requireDefaultHTTPPortArg = false;
					}
					applicationConfigArgs.add(arg);
				}
			}
			if (requireDefaultHTTPPortArg)
			{
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-httpPort"));
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg("0"));
			}
			def = new ApplicationDefinition(AgentSpawnedAppType.PROBE, 
					applicationConfigArgs.toArray(new ApplicationConfigArg[applicationConfigArgs.size()]),
					".",
					"com.ghc.ghviewer.server.GHProbeContainer");
			break;
		}
		case TEST_ENGINE:
		{
			final String exe = getFullExePath(launcherDir, "TestEngine");
			final List<ApplicationConfigArg> applicationConfigArgs = new ArrayList<>();
			if ( debugMode.isOff() )
			{
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg(exe));
			}
			applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-processId"));
			applicationConfigArgs.add(ApplicationConfigArg.createProcessIdArg());
			applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-eventURL"));
			applicationConfigArgs.add(ApplicationConfigArg.createEventURLArg());
			boolean requireDefaultHTTPPortArg = true;
			if (additionalArgs != null)
			{
				for(ApplicationConfigArg arg: additionalArgs)
				{
					String val = arg.getValue(0, "");
					if ("-httpPort".equals(val))
					{
						requireDefaultHTTPPortArg = false;
					}
					applicationConfigArgs.add(arg);
				}
			}
			if (requireDefaultHTTPPortArg)
			{
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg("-httpPort"));
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg("0"));
			}
			def = new ApplicationDefinition(AgentSpawnedAppType.TEST_ENGINE, 
					applicationConfigArgs.toArray(new ApplicationConfigArg[applicationConfigArgs.size()]),
					".",
					"com.ghc.ghTester.performance.Slave");
			break;
		}
		case RUN_TESTS:
		{
			final String exe = getFullExePath(launcherDir, "RunTests");
			final List<ApplicationConfigArg> applicationConfigArgs = new ArrayList<>();
			if ( debugMode.isOff() )
			{
				applicationConfigArgs.add(ApplicationConfigArg.createStringArg(exe));				
			}
			else if ( debugMode.getMode() == DebugMode.Mode.ENHANCED )
			{
				// An empty result means the file was missing, unreadable or rejected; the JVM then
				// exits with status -1. Debug modes other than ENHANCED add neither the executable
				// nor file arguments.
				final List<String> args = processEngineLaunchArgsFile(debugMode);
				if (!args.isEmpty())
				{
					args.stream().forEachOrdered(argument->applicationConfigArgs.add(ApplicationConfigArg.createStringArg(argument)));
				}
				else
				{
					System.err.println("Invalid debug file");
					System.exit(-1);
				}
			}
			// RUN_TESTS gets no process ID or event URL placeholders and no default port; caller
			// arguments are appended unchanged.
			if (additionalArgs != null)
			{
				for(ApplicationConfigArg arg: additionalArgs)
				{
					applicationConfigArgs.add(arg);
				}
			}
			def = new ApplicationDefinition(AgentSpawnedAppType.RUN_TESTS, 
					applicationConfigArgs.toArray(new ApplicationConfigArg[applicationConfigArgs.size()]),
					".",
					"com.ghc.ghTester.commandline.CmdLine");
			break;
		}
		}
		return def;
	}
	
	/**
	 * Windows is detected by a backslash separator, which adds ".exe". If resolving the canonical
	 * path throws, the result falls back to a relative path such as ".\Probe.exe".
	 */
	private static String getFullExePath(File launcherDir, String exe)
	{
		String osExe = exe;
		if (File.separatorChar == '\\')
		{
			// need to append the .exe
			osExe = exe + ".exe";
		}
		try
		{
			return new File(launcherDir, osExe).getCanonicalPath();
		} catch (IOException e)
		{
			return "." + File.separator +  osExe;
		}
	}

	/**
	 * Reads the whole file into memory, decodes it with the platform default charset and splits it
	 * on whitespace runs, so any sequence of spaces or newlines becomes a single separator.
	 */
	private static List<String> processEngineLaunchArgsFile(DebugMode debugMode)
	{
		List<String> args = new ArrayList<>();
		File f = new File(debugMode.getEngineLaunchArgsFilename());
		if ( ! f.exists() )
		{
			System.err.println("Missing debug file");
			return args;
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try (FileInputStream fin = new FileInputStream(f))
		{
			int r;
			while ( (r = fin.read(buf, 0, buf.length)) != -1 )
			{
				bout.write(buf, 0, r);
			}
		}
		catch(Exception e)
		{
			System.err.println("Exception reading debug file: "+e);
			return args;
		}
		// mini command line parsing
		String command = new String(bout.toByteArray());
		String[] parts = command.trim().split("\\s+");
		for(int i = 0; i < parts.length; i++)
		{
			String part = parts[i];
			// A token starting with a quote is joined by single spaces with the tokens after it,
			// up to one ending in a quote. The quotes are kept, so tokens "\"C:\Program" and
			// "Files\x\"" become "\"C:\Program Files\x\"". When the inner loop breaks, i is left
			// on the closing token, and the outer i++ steps past it.
			if ( part.startsWith("\"") )
			{
				// just find what is between the quotes; an unterminated quote is dropped
				StringBuilder sb = new StringBuilder();
				for(; i < parts.length; i++)
				{
					part = parts[i];
					sb.append(part);
					if ( part.endsWith("\"") )
					{
						args.add(sb.toString());
						break;
					}
					sb.append(" ");
				}
			}
			else
			{
				args.add(part);
			}
		}
		// if a -data is found, just remove that, plus next thing.
		int dataIndex = -1;
		for(int i = 0; i < args.size(); i++)
		{
			if ( "-data".equals(args.get(i)) )
			{
				dataIndex = i;
				break;
			}
		}
		if ( dataIndex > 0 )
		{
			args.remove(dataIndex);
			args.remove(dataIndex);
		}
		// The list is accepted only if its first argument ends with "javaw.exe". Otherwise,
		// including when the file was empty, the method returns an empty list, which the caller
		// treats as invalid.
		if ( ! args.isEmpty() && ! args.get(0).endsWith("javaw.exe") )
		{
			return Collections.emptyList();
		}
		return args;
	}
}
