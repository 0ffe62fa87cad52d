package com.melvitro.dto.base;

import java.sql.SQLException;
import java.util.Vector;

public class Utilities {

  /**
   * Message, SQL state and vendor code of the exception and of every exception chained to it.
   */
  public static String CreateSQLExceptionString(SQLException ex) {
    StringBuffer sb = new StringBuffer();
    for (SQLException e = ex; e != null; e = e.getNextException()) {
      sb.append("SQLException: " + e.getMessage() + ", SQLState: " + e.getSQLState() +
                ", ErrorCode: " + e.getErrorCode() + "\n");
    }
    return sb.toString();
  }

  /**
   * The dict indexes of the handles, in their order.
   */
  public static FastVecInt getDtoNameVector(Vector handles) {
    FastVecInt vec = new FastVecInt();
    for (int i = 0; i < handles.size(); i++) {
      vec.add(((DTOBaseHandle) handles.elementAt(i)).getDtoDictIndex());
    }
    return vec;
  }

  public static DTOBaseHandle[] getDtoFields(Vector handles) {
    return (DTOBaseHandle[]) handles.toArray(new DTOBaseHandle[handles.size()]);
  }
}
