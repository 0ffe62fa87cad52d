package com.melvitro.dto.filter;

/**
 * PLAYGROUND FOR THE FILTER FRAME WORK
 */
public class FilterExample
{
    /**
     * Nothing runs here; the examples are only built when called directly.
     */
    public static void main(String[] args)
    {
    }
    
    private void _getTableName(String dtoname)
    {
    }

    /**
     * Every example returns an empty Filter with no groups, orders or relations added.
     */
    public Filter example1()
    {
        Filter f = new Filter();
        return f;
    }

    public Filter example4()
    {
        Filter f = new Filter();
        return f;
    }

    public Filter example3()
    {
        Filter f = new Filter();
        return f;
    }

    public Filter example2() throws Exception
    {
        Filter f = new Filter();
        return f;
    }
}
