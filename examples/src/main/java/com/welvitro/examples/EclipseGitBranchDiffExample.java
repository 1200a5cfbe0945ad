package com.welvitro.examples;

import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.ui.git.GitClientConfigurationFactory;
import com.welvitro.collaborator.ui.git.handlers.AddDiffBranchToReviewHandler;
import com.welvitro.collaborator.ui.ide.jobs.AddToReviewJob;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.egit.ui.internal.repository.tree.RepositoryTreeNode;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;

/**
 * Plays Eclipse's part for the "Add Diff Branches" command of the Git repositories view (026): makes
 * a Git repository with the branches master and feature, maps a project to it as EGit does, selects
 * a base branch (master unless given) and the branch feature in the view, runs the command's
 * handler and presses Finish in its wizard. The review goes to the server that `ccollab login` set.
 * Usage: EclipseGitBranchDiffExample folder [base-branch]   (under xvfb-run -a)
 */
public class EclipseGitBranchDiffExample
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		Git git = Git.init().setDirectory(dir).call();
		Files.writeString(new File(dir, "hello.txt").toPath(), "one\ntwo\n");
		git.add().addFilepattern("hello.txt").call();
		git.commit().setMessage("first").call();
		git.checkout().setCreateBranch(true).setName("feature").call();
		Files.writeString(new File(dir, "hello.txt").toPath(), "one\ntwo changed\nthree\n");
		git.commit().setAll(true).setMessage("second").call();
		Repository repository = git.getRepository();

		// EGit maps the project to its repository
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, a) -> switch (method.getName()) {
					case "getFullPath" -> new Path("/demo");
					case "getName", "toString" -> "demo";
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == a[0];
					default -> null;
				});
		GitProvider provider = new GitProvider();
		provider.setProject(project);
		provider.getData().setRepositoryMappings(Collections.singletonList(new RepositoryMapping(project, repository)));
		IResourceScmClientConfiguration config = new GitClientConfigurationFactory().getClientConfiguration(provider, new NullProgressMonitor());
		System.out.println("Project demo: " + config.getDisplayableConfiguration());

		// the repositories view's selection: the base branch, then feature
		String base = "refs/heads/" + (args.length > 1 ? args[1] : "master");
		Ref baseRef = repository.getRef(base) != null ? repository.getRef(base) : new ObjectIdRef.Unpeeled(Ref.Storage.LOOSE, base, null);
		StructuredSelection selection = new StructuredSelection(Arrays.asList(new RepositoryTreeNode<Ref>(repository, baseRef),
				new RepositoryTreeNode<Ref>(repository, repository.getRef("refs/heads/feature"))));

		execute(new AddDiffBranchToReviewHandler(), selection, "the diff");
	}

	/**
	 * Runs a command handler on the selection in a window, presses Finish once its wizard shows, and
	 * prints the review that the add-to-review job filled (holding what), or why it failed.
	 */
	static void execute(IHandler handler, IStructuredSelection selection, String what) throws Exception
	{
		Display display = new Display();
		Shell window = new Shell(display);
		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		context.addVariable(ISources.ACTIVE_SHELL_NAME, window);

		IJobChangeListener listener = new JobChangeAdapter()
		{
			@Override
			public void done(IJobChangeEvent event)
			{
				if (!(event.getJob() instanceof AddToReviewJob))
					return;
				IStatus result = event.getResult();
				System.out.println(result.isOK() ? "Review " + ((AddToReviewJob) event.getJob()).getReviewId() + " holds " + what
						: "Failed: " + result.getMessage());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		// the user presses Finish once the wizard shows
		display.timerExec(1000, () -> {
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof WizardDialog)
					pressFinish(shell);
		});
		// and closes the dialog that shows a failure, which the display runs at the latest when it is disposed
		display.timerExec(1000, new Runnable()
		{
			public void run()
			{
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof ErrorDialog)
						shell.close();
				display.timerExec(1000, this);
			}
		});
		handler.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		Job.getJobManager().join(null, null);
		Job.getJobManager().removeJobChangeListener(listener);
		display.dispose();
	}

	private static void pressFinish(Composite composite)
	{
		for (Control child : composite.getChildren())
		{
			if (child instanceof Button && "&Finish".equals(((Button) child).getText()))
				child.notifyListeners(SWT.Selection, null);
			else if (child instanceof Composite)
				pressFinish((Composite) child);
		}
	}
}
