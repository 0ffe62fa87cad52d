package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.db.DBConnect;

import java.util.ArrayList;

/**
 * Called by DtoDeleter before each delete; returning false skips the built-in delete.
 */
public interface DeleteListener {
  boolean deleteWithPk(DtoBase dto, DBConnect connect) throws Exception;

  boolean deleteWithForeign(ArrayList childs, DtoBase parent, DBConnect connect) throws Exception;
}
