package com.melvitro.dto.filter;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.db.DtoStatement;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * this class keeps the whole information of a filter, the OR and AND combinations
 * are handled in the groups, this class takes away the handling
 * of single filter statements
 * a FilterElement can have more then one FilterGroup, each with its
 * OR or AND relation
 */
public class FilterElement implements Serializable
{
   /**
    * Relation strings are appended verbatim between group SQL.
    */
   private final static String OR_RELATION = "OR";
   private final static String AND_RELATION = "AND";

   private DTOBaseHandle DTOHandler;
   private DTOBaseHandle joinDTOHandler;
   private boolean isJoin = false;

    //the FilterGroups of this Element
    private Vector filterGroups = new Vector();
    //the FilterOrders, set with the createOrderBy function
    private Vector filterOrder = new Vector();
    //this vector contains the relations between the groups, OR or AND
    private Vector filterValueRelation = new Vector();

    //the GROUP BY fields
    private Vector groupByFields = new Vector();
    
    //true, if a distinct field was set
    private boolean isDistinct = false;
    
    private boolean avoidAutoOrderBy = false;
    
    
    public boolean isAvoidAutoOrderBy()
    {
		return avoidAutoOrderBy;
	}
    
    /**
     * if set to true no order by clause will be created by default for this FilterElement
     * 
     */
    public void setAvoidAutoOrderBy(boolean avoidAutoOrderBy)
    {
		this.avoidAutoOrderBy = avoidAutoOrderBy;
	}
    
    public FilterElement(DTOBaseHandle handler, DTOBaseHandle joinDtoHandle)
    {
        DTOHandler = handler;
        joinDTOHandler = joinDtoHandle;
        // isJoin follows the join handle at construction, and setJoin can override it later.
        this.isJoin = (joinDtoHandle!=null);
    }
    
	public void setDistinctField(int field) throws Exception
	{
		// The distinct field goes into the handler's temporary return fields without the primary
		// key.
		DTOHandler.addWithoutPKToTmpReturnFields(field);
		this.isDistinct = true;
	}
    
    public boolean isDistinct()
	{
		return isDistinct;
	}
    
    
    /**
     * creates a new FilterGroup with AND relation, which will be created
     * relative to DTOBaseUtil, so this FilterElement will have its own group indexes
     */
    public FilterGroup createANDFilterGroup(FilterValue fv)
    {
        // The group index comes from the handler when the group is created.
        FilterGroup grp = new FilterGroup(DTOHandler.getDtoGroupIndex(), fv);
        filterGroups.addElement(grp);
        filterValueRelation.addElement(AND_RELATION);
        return grp;
    }    

    /**
     * filterGroups and filterValueRelation are parallel, so every group add must also add exactly
     * one relation.
     */
    public void createORFilterGroup(FilterGroup grp)
    {
        filterGroups.addElement(grp);
        filterValueRelation.addElement(OR_RELATION);
    }

    public void createANDFilterGroup(FilterGroup grp)
    {
        filterGroups.addElement(grp);
        filterValueRelation.addElement(AND_RELATION);
    }

    /**
     * creates a new FilterGroup with OR relation
     */
    public FilterGroup createORFilterGroup(FilterValue fv)
    {
        FilterGroup grp = new FilterGroup(DTOHandler.getDtoGroupIndex(), fv);
        filterGroups.addElement(grp);
        filterValueRelation.addElement(OR_RELATION);
        return grp;
    }    

    /**
     * returns the FilterOrders created with createOrderBy
     */
    public Enumeration getFilterOrders()
    {
        return filterOrder.elements();
    }
    
    /**
     * @return if the filter has ordering involved
     */
    public boolean isOrderBy()
    {
        return (filterOrder.size()>0);
    }

    public void createOrderBy(int field, boolean isASC, String asXy)
    {
        FilterOrder fo = new FilterOrder(field, isASC,asXy);
        filterOrder.addElement(fo);
    }

    public void createOrderBy(int field, boolean isASC)
    {
        // field indexes the handler's getFields array, and its dbname becomes the order name.
        Object[] def = DTOHandler.getFields();
        String name = ((DTOFieldDef)def[field]).getDbname();
        createOrderBy(field, isASC, name);
    }
    
    public void addGroupBy(int field)
    {
        groupByFields.add(DTOHandler.getFieldDef(field));
    }
    
    public Vector<DTOFieldDef> getGroupBys()
    {
    	return groupByFields;
    }
    

    /**
     * passes the values to all FilterGroups of this Element
     */
    public void fillupValues(Vector values)
    {
        Enumeration en = filterGroups.elements();
        while (en.hasMoreElements())
        {
            FilterGroup fg = (FilterGroup) en.nextElement();
            fg.fillupValues(values);
        }
    }

    public DTOBaseHandle getDTOBaseUtil()
    {
        return DTOHandler;
    }
    
    public DTOBaseHandle getJOINDTOBaseUtil()
    {
        return joinDTOHandler;
    }

    /**
     * 
     * @return the printable name of the DTO
     */    
    public String getPrintableTableName() {
		return DTOHandler.getName();
    }
    /**
     * 
     * @return the db table name of the DTO
     */
    public String getTableName()
    {
        return DTOHandler.getDbtable();
    }
    
    /**
     * write all selectable columns to StringBuffer SB
     *
     */
    public StringBuffer fetchColumns(String prefix, boolean printable,int[] lastJdbcStartPos)
    {
        StringBuffer sb = new StringBuffer();        
		
        Object[] def = DTOHandler.getTmpReturnFields();
        
        int len = def.length;
        
        int jdbcCnt = 0;
        
        for (int i = 0; i < len; i++)
        {
            String name = ((DTOFieldDef) def[i]).getDbname();
            // Upper-select fields are looked up by the field index as a string.
            boolean isUpperSelectField = DTOHandler.isUpperSelectField(((DTOFieldDef) def[i]).getIndex()+"");
            if (name == null || name.length() == 0)
                continue;

            // Only emitted columns are counted, so JDBC positions line up with the select list.
            jdbcCnt++;
            
            if (printable) {
            	if (!isUpperSelectField)
            		sb.append(((DTOFieldDef) def[i]).getName());
            	else 
            		sb.append("UPPER("+((DTOFieldDef) def[i]).getName()+")");
            } else {
            	if (!isUpperSelectField)
            		sb.append(prefix + name);
            	else 
            		sb.append("UPPER(" +prefix + name+")");
            }
            
            sb.append(",");
        }
        // deletes the last comma
        int index = sb.lastIndexOf(",");
        // This replaces the comma with a space instead of deleting it. At least one column must be
        // emitted, otherwise lastIndexOf returns -1 and setCharAt throws.
        sb.setCharAt(index,' ');
        // lastJdbcStartPos is an in/out single-element array. This handler gets the current start
        // position, and the array then advances past the columns written here. For example, a
        // start of 1 with three fields, one having an empty dbname, gives this handler 1 and
        // leaves the array at 3.
        DTOHandler.setStartPos(lastJdbcStartPos[0]);
        lastJdbcStartPos[0] += jdbcCnt;
        return sb;
    }

    /**
     * fill the supplied stringbuffer "sb" with the SQL string this FilterElement
     * does represent on a database, return true if this filterElement
     * contains an escaped value
     */
    public boolean createSQL(StringBuffer sb, boolean printable)
    {
        Enumeration en = filterGroups.elements();
        int i = 0;
        boolean escaped = false;
        while (en.hasMoreElements())
        {
            FilterGroup fg = (FilterGroup) en.nextElement();
            if (printable) {
				fg.createSQL(DTOHandler, sb,getPrintableTableName(), printable);
			} else {
				fg.createSQL(DTOHandler, sb, getTableName(), printable);
			}
            //once a FilterGroup is escaped
            //the FilterElement is marked as escaped as a whole
            if (!escaped) escaped = fg.isFilterValueEscaped();
            // Each group's relation is written after that group, so the relation stored with the
            // last group is never used. For example, A(AND), B(OR), C(AND) gives "A AND B OR C".
            if (en.hasMoreElements())
                sb.append((String) filterValueRelation.elementAt(i++));
        }
        return escaped;
    }

    /**
     * append the filter values to the sql statement
     */
    public int appendValuesToStmt(DtoStatement stmt, int valueCnt) throws SQLException
    {
        Enumeration en = filterGroups.elements();
        while (en.hasMoreElements())
        {
            FilterGroup fg = (FilterGroup) en.nextElement();
            // valueCnt carries on across groups, so parameter positions continue in the same group
            // order that createSQL writes.
            valueCnt = fg.appendValuesToStmt(DTOHandler,stmt, valueCnt);
        }
        return valueCnt;
    }

    /**
     * Group-by fields, the distinct flag and avoidAutoOrderBy are kept.
     */
    public void clearFilterElement()
    {
        filterGroups.clear();
        filterOrder.clear();
        filterValueRelation.clear();
    }
    
    public int getStartCnt()
    {
        return DTOHandler.getStartPos();
    }
    
    public void setStartCnt(int startCnt)
    {
        DTOHandler.setStartPos(startCnt);
    }
    
    public boolean isJoin()
	{
		return isJoin;
	}

	public void setJoin(boolean isJoin)
	{
		this.isJoin = isJoin;
	}

	public static void main(String[] args)
    {
		new Filter();
    }
}
