/*
 * Holds one commit as read from Bitbucket JSON and adapts it to the RemoteSystemCommit contract.
 * The JSON mapper fills the fields through the setters. The overridden getters derive the author
 * name, the author aliases, the parent hash and date, the merge status and the web URL from those
 * fields. Parents are themselves BitbucketSaasCommit objects, and only their hash and date are
 * read. Equality rests on the hash alone.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLinks;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitbucketSaasCommit extends RemoteSystemCommit
{
    /**
     * Group 1 captures the text before the first '<' and group 2 the text between '<' and the next
     * '>'; getAuthorAliases applies it after removing spaces.
     */
    private final static Pattern pattern = Pattern.compile("(^.*?(?=<))\\<(.*?)\\>");
    private Date date;
    private BitbucketLinks links;
    private String message;
    private List<BitbucketSaasCommit> parents;
    private String hash;
    private BitbucketSaasAuthor author;
    /**
     * Excluded from JSON; only setSubmoduleCommit changes it, so it stays false unless a caller
     * marks the commit.
     */
    @JsonIgnore
    private boolean submoduleCommit;

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public Date getCommitDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public BitbucketLinks getLinks()
    {
        return links;
    }

    public void setLinks(BitbucketLinks links)
    {
        this.links = links;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public List<BitbucketSaasCommit> getParents()
    {
        return parents;
    }

    public void setParents(List<BitbucketSaasCommit> parents)
    {
        this.parents = parents;
    }

    @Override
    public String getHash()
    {
        return hash;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public BitbucketSaasAuthor getAuthor()
    {
        return author;
    }

    public void setAuthor(BitbucketSaasAuthor author)
    {
        this.author = author;
    }

    @Override
    public String getAuthorName()
    {
        // Prefers the linked user's username, falls back to the raw author string when no user is
        // linked, and yields null when there is no author.
        return author == null ? null : author.getUser() == null ? author.getRaw() : author.getUser()
                .getUsername();
    }

    @Override
    public List<String> getAuthorAliases()
    {
        // Collects at most three aliases, with the username first when present.
        final List<String> authorAliases = new ArrayList<>();

        if (author != null)
        {
            if (author.getUser() != null && author.getUser().getUsername() != null)
            {
                authorAliases.add(author.getUser().getUsername());
            }

            if (author.getRaw() != null)
            {
                // Spaces are removed before matching, so raw 'Some Name <id>' becomes
                // 'SomeName<id>' and adds 'SomeName' and 'id'; a raw string without '<...>' adds
                // nothing.
                final Matcher matcher = pattern.matcher(author.getRaw().replace(" ", ""));

                if (matcher.find())
                {
                    authorAliases.add(matcher.group(1));
                    authorAliases.add(matcher.group(2));
                }
            }
        }

        return authorAliases;
    }

    @Override
    @JsonIgnore
    public String getParentHash()
    {
        // With exactly two parents the second is chosen unless the inherited
        // treatMergeAsUsualCommit flag is set; with one parent, or more than two, the first is
        // used; with no parents the result is null.
        if (getParents().isEmpty())
        {
            return null;
        }
        else
        {
            return getParents().size() == 2 && !treatMergeAsUsualCommit ?
                    getParents().get(1).getHash() :
                    getParents().get(0).getHash();
        }
    }

    @Override
    @JsonIgnore
    public List<String> getParentHashes()
    {
        final List<String> hashes = new ArrayList<>();

        // Keeps the parents in the order they were delivered.
        for (BitbucketSaasCommit parent : parents)
        {
            hashes.add(parent.getHash());
        }

        return hashes;
    }

    @Override
    @JsonIgnore
    public Date getParentDate()
    {
        if (getParents().isEmpty())
        {
            return null;
        }
        else
        {
            // Picks the parent by the same rule as getParentHash, so the hash and the date refer
            // to the same parent.
            return getParents().size() == 2 && !treatMergeAsUsualCommit ?
                    getParents().get(1).getDate() :
                    getParents().get(0).getDate();
        }
    }

    @Override
    public String getUrl()
    {
        // Takes the HTML link and passes it through BitbucketServerUrlConverter, whose getCleanUrl
        // result is returned.
        final String url = getLinks().getHtml().getHref();
        final BitbucketServerUrlConverter converter = new BitbucketServerUrlConverter(url);
        return converter.getCleanUrl();
    }

    @Override
    public boolean isMerge()
    {
        // Only exactly two parents count as a merge, the same test getParentHash uses to pick the
        // second parent.
        return getParents().size() == 2;
    }

    public void setSubmoduleCommit(boolean submoduleCommit)
    {
        this.submoduleCommit = submoduleCommit;
    }

    @Override
    public boolean isSubmoduleCommit()
    {
        return submoduleCommit;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        BitbucketSaasCommit that = (BitbucketSaasCommit) o;
        // Compares by hash only, so two commits with null hashes are equal.
        return Objects.equals(hash, that.hash);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(hash);
    }
}
