/*
 * Lists the kinds of file a diff viewer can show, and lets each kind pick its handling without a
 * switch. Each constant overrides accept to call exactly one IDiffViewerTypeVisitor method and
 * returns that method's result.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

public enum FileType {
  DOCUMENT {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitDocument();
    }
  },
  IMAGE {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitImage();
    }
  },
  URL {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitUrl();
    }
  },
  /**
   * Of the six constants, only BINARY carries the ConvertDefault marker.
   */
  @ConvertDefault BINARY {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitBinary();
    }
  },
  TEXT {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitText();
    }
  },
  SPREADSHEET {
    @Override
    public <T> T accept(IDiffViewerTypeVisitor<T> visitor) {
      return visitor.visitSpreadsheet();
    }
  };

  /**
   * A new constant needs its own visit method here and in every implementing visitor.
   */
  public interface IDiffViewerTypeVisitor<T> {
    T visitDocument();

    T visitSpreadsheet();

    T visitImage();

    T visitUrl();

    T visitBinary();

    T visitText();
  }

  public abstract <T> T accept(IDiffViewerTypeVisitor<T> visitor);
}
