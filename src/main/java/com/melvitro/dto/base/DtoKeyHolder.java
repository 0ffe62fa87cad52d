/*
 * Each addDtoCreatorFac call scans a factory's handles and records, per DTO, its primary and
 * foreign column fields. It also records every column field under "table.column". Fields without a
 * dbname, the child/parent slots, are skipped. All reads and writes share the instance lock.
 */
package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.creator.DtoCreatorFac;

import java.util.HashMap;
import java.util.Vector;

/**
 * The primary and foreign key fields of every DTO type of the groups registered with
 * DtoGroupCreatorFac, by DTO name (its class name after the last '.'), and
 * every column field by its key "table.column", the form a foreign field names its parent with.
 */
public class DtoKeyHolder {

  private static final DtoKeyHolder instance = new DtoKeyHolder();

  private final HashMap<String, Vector> mapPrimary = new HashMap<String, Vector>();
  private final HashMap<String, Vector> mapForeign = new HashMap<String, Vector>();
  private final HashMap<String, DTOFieldDef> mapParentForeign = new HashMap<String, DTOFieldDef>();

  public static DtoKeyHolder getInstance() {
    return instance;
  }

  public synchronized void addDtoCreatorFac(DtoCreatorFac creatorFac) {
    Vector handles = creatorFac.getAllNotNullHandles();
    for (int i = 0; i < handles.size(); i++) {
      DTOBaseHandle handle = (DTOBaseHandle) handles.elementAt(i);
      String dtoName;
      try {
        // Creates one DTO only to learn its class name, and wraps any failure in
        // IllegalStateException.
        dtoName = handle.getNewDto().getClass().getName();
      }
      catch (Exception e) {
        throw new IllegalStateException("DtoKeyHolder: no DTO from handle " + handle.getName(), e);
      }
      // For the example's Book, the class name DtoExample$Book has no '.', so lastIndexOf gives -1
      // and the whole name is kept.
      dtoName = dtoName.substring(dtoName.lastIndexOf(".") + 1);
      Vector primary = new Vector();
      Vector foreign = new Vector();
      Object[] fields = handle.getFields();
      for (int k = 0; k < fields.length; k++) {
        DTOFieldDef def = (DTOFieldDef) fields[k];
        // Skipping these keeps slots out of the maps.
        if (def.getDbname() == null || def.getDbname().length() == 0) {
          continue;
        }
        // For example, "example_book.id". A later field with the same key replaces the earlier
        // one.
        mapParentForeign.put(def.getDbTable() + "." + def.getDbname(), def);
        if (def.isPrimary()) {
          primary.addElement(def);
        }
        if (def.isForeign()) {
          foreign.addElement(def);
        }
      }
      // A DTO with no keys still gets empty Vectors, so these getters return null only for
      // unregistered names. Re-registering replaces both Vectors.
      mapPrimary.put(dtoName, primary);
      mapForeign.put(dtoName, foreign);
    }
  }

  public synchronized Vector getPrimary(String dtoName) {
    return mapPrimary.get(dtoName);
  }

  public synchronized Vector getForeign(String dtoName) {
    return mapForeign.get(dtoName);
  }

  public synchronized DTOFieldDef getMapParentForeign(String key) {
    return mapParentForeign.get(key);
  }
}
