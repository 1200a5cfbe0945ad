/*
 * Defines the user ID report column, which reads the user field "id" through DbColumnUser and
 * renders each numeric value as a link to that user's detail report.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.controllers.UserDetailReport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;

public class DbColumnUserId  extends DbColumnUser {

    public DbColumnUserId() {
        super("id");
    }

    @Override
    public IDataColumn getDataColumn() {
        return new DataColumnUserId("ID");
    }

    public static final class DataColumnUserId extends DataColumnNumeric {
        public DataColumnUserId(String name) {
            super(name);
        }

        @Override
        public String getHtmlContent(Engine engine, Object object, AbstractTextDecorator textDecorator, Browser browser) {
            // Values that are not numbers, null included, get the parent's plain numeric
            // rendering.
            if (!(object instanceof Number)) {
                return super.getHtmlContent(engine, object, textDecorator, browser);
            }
            int userId = ((Number) object).intValue();
            // For a value of 42, the anchor text is 42 and its target is
            // UserDetailReport.getUrl(42).
            return "<a href=\"" + UserDetailReport.getUrl(userId) + "\">" + userId + "</a>";
        }
    }
}
