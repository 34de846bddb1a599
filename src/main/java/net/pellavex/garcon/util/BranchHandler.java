/*
 * Process-wide singleton holding the last BranchEntity set. It is null until setBranchEntity is
 * called and is kept only in memory.
 */
package net.pellavex.garcon.util;

import net.pellavex.garcon.model.BranchEntity;

public class BranchHandler
{
    public static final BranchHandler instance = new BranchHandler();

    private BranchEntity branchEntity;

    public BranchEntity getBranchEntity()
    {
        return branchEntity;
    }

    public void setBranchEntity(BranchEntity branchEntity)
    {
        this.branchEntity = branchEntity;
    }
}
