// Small replacement for the SectionedRecyclerViewAdapter library: the layouts a Section uses.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    final int itemResourceId;
    // null when the section has no such row
    final Integer headerResourceId;
    final Integer footerResourceId;
    final Integer failedResourceId;
    final Integer loadingResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
        failedResourceId = builder.failedResourceId;
        loadingResourceId = builder.loadingResourceId;
    }

    public static class Builder {
        private final int itemResourceId;
        private Integer headerResourceId;
        private Integer footerResourceId;
        private Integer failedResourceId;
        private Integer loadingResourceId;

        public Builder(int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        public Builder headerResourceId(int id) {
            headerResourceId = id;
            return this;
        }

        public Builder footerResourceId(int id) {
            footerResourceId = id;
            return this;
        }

        public Builder failedResourceId(int id) {
            failedResourceId = id;
            return this;
        }

        public Builder loadingResourceId(int id) {
            loadingResourceId = id;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
