// Host platform stand-in.
package kd.ebg.aqap.business.detail.atomic;

public abstract class AbstractDetailImpl implements IDetail {

    private String currentPage = "1";
    private boolean lastPage;

    @Override
    public boolean isSupportPage() { return false; }

    public String getCurrentPage() { return currentPage; }
    public void setCurrentPage(String currentPage) { this.currentPage = currentPage; }
    public boolean isLastPage() { return lastPage; }
    public void setLastPage(boolean lastPage) { this.lastPage = lastPage; }
}
