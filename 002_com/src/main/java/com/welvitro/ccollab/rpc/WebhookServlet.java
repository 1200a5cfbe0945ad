/*
 * Reads the whole request body once as UTF-8 JSON, then picks a handler by the path info. Each
 * handler works out the event type, from a provider header or, for Azure, from the body itself,
 * builds that provider's processor on the same JSON and calls the method for the event. Handlers
 * return an HTTP status instead of writing it, so doPost sets it in one place. An exception from
 * any handler becomes a 400 carrying its message as plain text. The session is closed in every
 * case, with a flag saying whether a status was set without error.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.PrWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureWorkItemWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasEvent;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerEvent;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubBuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubEvent;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives the webhooks that the GitHub, GitLab, Bitbucket and Azure integrations register on the
 * remote system (/services/webhooks/github, gitlab, bitbucket, azure/git) and hands each payload
 * to the processor for its event.
 */
public class WebhookServlet extends HttpServlet
{
	private static final Log LOG = LogFactory.getLog(WebhookServlet.class);
	private static final long serialVersionUID = 1;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The body is read before any branch so every handler gets the same string, because the
		// request stream can be read only once.
		String json = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
		// String.valueOf turns a missing path info into the text "null", which matches no branch
		// and ends in a 404 rather than a NullPointerException.
		String path = String.valueOf(request.getPathInfo());
		boolean success = false;
		try
		{
			Engine engine = CollabReusable.getEngine(request);
			int status;
			if (path.equals("/github"))
			{
				status = github(engine, request, json);
			}
			else if (path.equals("/gitlab"))
			{
				status = gitlab(engine, request, json);
			}
			else if (path.equals("/bitbucket"))
			{
				status = bitbucket(engine, request.getHeader("X-Event-Key"), json);
			}
			else if (path.equals("/azure/git"))
			{
				status = azure(engine, json);
			}
			else
			{
				status = HttpServletResponse.SC_NOT_FOUND;
			}
			response.setStatus(status);
			// This is set only after a status was chosen without an exception, so the finally
			// block can tell a completed request from a failed one.
			success = true;
		}
		catch (IOException | InterruptedException | RuntimeException e)
		{
			// Also a payload whose repository has no remote system configured, or that its
			// processor cannot read
			LOG.warn("Webhook " + path + " not processed: " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType("text/plain");
			response.getWriter().print(e.getMessage());
		}
		finally
		{
			// This runs on every path, including an Error that the catch does not handle.
			CollabReusable.closeSession(success);
		}
	}

	private static int github(Engine engine, HttpServletRequest request, String json) throws IOException
	{
		// An unknown or missing X-GitHub-Event header gives null, which is answered with 400
		// before any processor is built.
		GitHubEvent event = GitHubEvent.byValue(request.getHeader("X-GitHub-Event"));
		if (event == null)
		{
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		// Status events go to the build-status processor and return 200 without reaching the
		// signature check below.
		if (event == GitHubEvent.STATUS)
		{
			new GitHubBuildStatusProcessor(engine, json).updateBuildStatusFromPayload(json);
			return HttpServletResponse.SC_OK;
		}
		GitHubProcessor processor = new GitHubProcessor(engine, json);
		// The signature is checked against the raw JSON before any event is processed; a mismatch
		// is answered with 403.
		if (!processor.isSecure(json, request.getHeader("X-Hub-Signature")))
		{
			return HttpServletResponse.SC_FORBIDDEN;
		}
		switch (event)
		{
			case PUSH:
				processor.processPush(json);
				break;
			case PULL_REQUEST:
				processor.processPullRequest(json);
				break;
			case PULL_REQUEST_DIFF_COMMENT_CREATED:
			case PULL_REQUEST_COMMENT_CREATED:
				processor.processPullRequestComment(json);
				break;
			case COMMIT_COMMENT_CREATED:
				processor.processCommitCommentCreate(json);
				break;
			// Every event not listed above, STATUS aside, goes to processPing.
			default:
				processor.processPing(json);
		}
		return HttpServletResponse.SC_OK;
	}

	private static int gitlab(Engine engine, HttpServletRequest request, String json) throws IOException
	{
		GitLabEvent event = GitLabEvent.byValue(request.getHeader("X-Gitlab-Event"));
		if (event == null)
		{
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		GitLabProcessor processor = new GitLabProcessor(engine, json);
		// The X-Gitlab-Token header is checked before the event is processed; a mismatch is
		// answered with 403.
		if (!processor.isSecure(request.getHeader("X-Gitlab-Token")))
		{
			return HttpServletResponse.SC_FORBIDDEN;
		}
		switch (event)
		{
			case PUSH:
				processor.processPush(json);
				break;
			case PULL_REQUEST:
				processor.processPullRequest(json);
				break;
			// Every other GitLab event is handled as a comment.
			default:
				processor.processCommentCreate(json);
		}
		return HttpServletResponse.SC_OK;
	}

	/**
	 * Bitbucket Server and Bitbucket Cloud post to the same URL; their event keys tell them apart.
	 */
	private static int bitbucket(Engine engine, String eventKey, String json) throws IOException
	{
		// The Bitbucket Server events are tried first; a key that neither enum knows gives 400.
		BitbucketServerEvent serverEvent = BitbucketServerEvent.byValue(eventKey);
		if (serverEvent != null)
		{
			BitbucketServerProcessor processor = new BitbucketServerProcessor(engine, json);
			switch (serverEvent)
			{
				case PUSH:
					processor.processPush(json);
					break;
				case PULL_REQUEST_OPENED:
					processor.processPullRequest(json);
					break;
				case PULL_REQUEST_MERGED:
				case PULL_REQUEST_DECLINED:
					processor.processPullRequestClose(json);
					break;
				case PULL_REQUEST_COMMENT_ADDED:
					processor.processPullRequestCommentCreate(json);
					break;
				default:
					processor.processCommitCommentCreate(json);
			}
			return HttpServletResponse.SC_OK;
		}
		BitbucketSaasEvent saasEvent = BitbucketSaasEvent.byValue(eventKey);
		if (saasEvent == null)
		{
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		PrWebhookProcessor processor = new BitbucketSaasProcessor(engine, json);
		switch (saasEvent)
		{
			case PUSH:
				processor.processPush(json);
				break;
			case PULL_REQUEST_CREATED:
				processor.processPullRequestCreate(json);
				break;
			case PULL_REQUEST_UPDATED:
				processor.processPullRequestUpdate(json);
				break;
			case PULL_REQUEST_MERGED:
			case PULL_REQUEST_DECLINED:
				processor.processPullRequestClose(json);
				break;
			case PULL_REQUEST_COMMENT_CREATED:
				processor.processPullRequestCommentCreate(json);
				break;
			default:
				processor.processCommitCommentCreate(json);
		}
		return HttpServletResponse.SC_OK;
	}

	private static int azure(Engine engine, String json) throws IOException, InterruptedException
	{
		// This handler gets no event header, so the type is read from the payload itself.
		AzureGitWebHookEventType event = AzureGitUtil.defineEventType(json);
		// Work item events need only the engine, so they return before a Git processor is built.
		if (event == AzureGitWebHookEventType.WORK_ITEM_UPDATED)
		{
			new AzureWorkItemWebhookProcessor(engine).processWorkItemUpdate(json);
			return HttpServletResponse.SC_OK;
		}
		if (event == AzureGitWebHookEventType.WORK_ITEM_DELETED)
		{
			new AzureWorkItemWebhookProcessor(engine).processWorkItemDelete(json);
			return HttpServletResponse.SC_OK;
		}
		AzureGitProcessor processor = new AzureGitProcessor(engine, json);
		// A null event type makes this switch throw a NullPointerException, which doPost answers
		// with 400.
		switch (event)
		{
			case PUSH:
				processor.processPush(json);
				break;
			case PR_CREATED:
				processor.processPullRequestCreate(json);
				// Work items are created for the pull request after it is recorded, and the same
				// happens after an update.
				new AzureWorkItemWebhookProcessor(engine).createWorkItemsForPullRequest(json);
				break;
			case PR_UPDATE:
				processor.processPullRequestUpdate(json);
				new AzureWorkItemWebhookProcessor(engine).createWorkItemsForPullRequest(json);
				break;
			case PR_CLOSE:
				processor.processPullRequestClose(json);
				break;
			case PR_REOPEN:
				processor.processPullRequestReopen(json);
				break;
			case PR_COMMENTED:
				processor.processPullRequestCommentCreate(json);
				break;
			// Other event types are accepted with 200 and nothing is done.
			default:
		}
		return HttpServletResponse.SC_OK;
	}
}
