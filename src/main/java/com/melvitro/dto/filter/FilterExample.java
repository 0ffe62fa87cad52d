/*
 * Each example method returns a freshly constructed Filter without configuring it, and main runs
 * nothing.
 */
package com.melvitro.dto.filter;

/**
 * PLAYGROUND FOR THE FILTER FRAME WORK
 */
public class FilterExample
{
    public static void main(String[] args)
    {
    }
    
    private void _getTableName(String dtoname)
    {
    }

    public Filter example1()
    {
        return new Filter();
    }

    public Filter example4()
    {
        return new Filter();
    }

    public Filter example3()
    {
        return new Filter();
    }

    /**
     * Callers must handle the declared Exception, even though the body only constructs a Filter.
     */
    public Filter example2() throws Exception
    {
        return new Filter();
    }
}
