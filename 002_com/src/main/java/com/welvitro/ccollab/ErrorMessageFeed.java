/*
 * Presents one error message as a feed. getItems ignores maxQuantity and returns one item: its
 * description is the message, its title puts "Feed Error:  " in front of it, and its guid is an
 * MD5 of the message text, so the same message always gives the same guid. The feed title and
 * description come from the current product name, and the result may be cached for 60 minutes.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.feeds.IFeed;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.util.Hashing;

import java.util.Date;

public class ErrorMessageFeed extends CollabFeedBase implements IFeed {
    private String message;

    public ErrorMessageFeed(Engine engine, String _message) {
        super(engine);
        message = _message;
    }

    public int getCacheableMinutes() {
        return 60;
    }

    public IFeedItem[] getItems(int maxQuantity) {
        return new IFeedItem[]
        {
            new IFeedItem()
            {
                public String getAuthorEmail() { return null; }
                public String getAuthorName() { return null; }
                public Date getDate() { return null; }
                public String getDescription() { return message; }
                // String.valueOf turns a null message into "null", so hashing still receives a
                // string.
                public String getGuid() { return Hashing.getMD5Ascii(String.valueOf(message)); }
                public String getTitle() { return "Feed Error:  " + message; }
                public String getUrl() { return null; }
            }
        };
    }

    public String getTitle() {
        return Product.current.getProductName() + " Feed Error";
    }

    public String getDescription() {
        return Product.current.getProductName() + " Feed Error";
    }
}
