/*
 * Builds an SQL SELECT string from parts collected through its add and set methods. Columns and
 * tables are kept in lists joined with commas, and where clauses are joined with AND. The join,
 * group and order parts are single strings. buildQuery can be called at any point and reflects
 * whatever has been added so far.
 */
package com.evvador.database;

import com.evvador.tools.Tools;

import java.util.ArrayList;

public class RequestManager {

    private ArrayList<String> tables = new ArrayList<>();
    private ArrayList<String> columns = new ArrayList<>();
    private ArrayList<String> wheres = new ArrayList<>();

    private String leftJoin = "";
    private String groupBy = "";
    private String orderby = "";

    private String type = "SELECT";

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public void setLeftJoin(String leftJoin) {
        // Appends rather than replaces, so each call adds another join, padded with spaces, after
        // the earlier ones.
        this.leftJoin += " " +leftJoin +" ";
    }

    public String getWheres()
    {
        // Joining with AND means a row must satisfy every added clause.
        return Tools.implode(" AND ", wheres);
    }

    public String getColumns()
    {
        return Tools.implode(" , ", columns);
    }

    public String getTables()
    {
        return Tools.implode(" , ", tables);
    }

    public void addWhere(String where)
    {
        wheres.add(where);
    }

    public void addTable(String table)
    {
        tables.add(table);
    }

    public void addColumn(String column)
    {
        columns.add(column);
    }

    /**
     * type starts as SELECT and has no setter here, so the SELECT branch is the one taken. WHERE,
     * GROUP BY and ORDER BY are added only when they hold text. For example, column a and table t
     * with no other parts give a query selecting a from t with no WHERE. The spaces padded around
     * each part keep the pieces from running together.
     */
    public String buildQuery()
    {
        StringBuilder query = new StringBuilder();
        if(type.equals("SELECT"))
        {
            query.append(" SELECT ");
            query.append(" "+getColumns()+" ");
            query.append(" FROM ");
            query.append(" "+getTables()+" ");
            query.append(" "+leftJoin+" ");
            if(!wheres.isEmpty())
                query.append(" WHERE "+getWheres()+" ");

            if(!groupBy.isEmpty())
                query.append(" GROUP BY "+groupBy+" ");

            if(!orderby.isEmpty())
                query.append(" ORDER BY "+orderby+" ");
        }

        return query.toString();
    }
}
