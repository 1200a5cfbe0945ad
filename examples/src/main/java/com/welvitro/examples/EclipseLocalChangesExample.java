package com.welvitro.examples;

import com.welvitro.collaborator.ui.ide.actions.AddLocalChangesToReviewHandler;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.core.internal.resources.mapping.SimpleResourceMapping;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jgit.api.Git;

/**
 * Plays Eclipse's part for "Add Local Changes to Review" (015) on a project shared with Git (026):
 * makes a Git repository with changes staged in two folders (src, doc) and one file changed but not
 * staged (notes.txt), maps a project to it as EGit does, registers the plug-ins' extensions from
 * their plugin.xml, selects the project, runs the command's handler and presses Finish in its
 * wizard. With "unchanged" the repository has no changes. The review goes to the server that
 * `ccollab login` set.
 * Usage: EclipseLocalChangesExample folder [unchanged]   (under xvfb-run -a, from the project root)
 */
public class EclipseLocalChangesExample
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		Git git = Git.init().setDirectory(dir).call();
		write(dir, "src/Main.java", "class Main {}\n");
		write(dir, "doc/readme.txt", "one\n");
		write(dir, "notes.txt", "first\n");
		git.add().addFilepattern(".").call();
		git.commit().setMessage("first").call();
		if (args.length < 2)
		{
			write(dir, "src/Main.java", "class Main { int staged; }\n");
			write(dir, "doc/new.txt", "new\n");
			git.add().addFilepattern("src").addFilepattern("doc").call();
			write(dir, "notes.txt", "changed, not staged\n");
		}

		// Eclipse's extension registry, with the extensions of the Collaborator and Git plug-ins
		if (RegistryFactory.getRegistry() == null)
		{
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			for (String[] plugin : new String[][] { { "com.welvitro.collaborator.ide", "015_collaborator" }, { "com.welvitro.collaborator.ui.git", "026_git" } })
				registry.addContribution(new FileInputStream(plugin[1] + "/src/main/resources/plugin.xml"),
						ContributorFactorySimple.createContributor(plugin[0]), false, null, null, token);
		}

		// the workspace's project, which the Team plug-in maps to its provider and EGit to its repository
		GitProvider provider = new GitProvider();
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, a) -> switch (method.getName()) {
					case "getFullPath" -> new Path("/demo");
					case "getLocation" -> new Path(dir.getAbsolutePath());
					case "getName", "toString" -> "demo";
					case "getProject" -> proxy;
					case "getType" -> IResource.PROJECT;
					case "isOpen", "isAccessible" -> true;
					case "getSessionProperty" -> provider;
					case "getAdapter" -> a[0] == ResourceMapping.class ? new SimpleResourceMapping((IResource) proxy) : null;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == a[0];
					default -> null;
				});
		provider.setProject(project);
		provider.getData().setRepositoryMappings(Collections.singletonList(new RepositoryMapping(project, git.getRepository())));

		EclipseGitBranchDiffExample.execute(new AddLocalChangesToReviewHandler(), new StructuredSelection(project), "the local changes");
	}

	private static void write(File dir, String path, String text) throws Exception
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
