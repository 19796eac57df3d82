// Stand-in for AmazonBilling, FacebookCloudBilling, HuaweiBilling and SamsungBilling until issue 5
// brings those stores in: their files stay excluded in the pom (whose excludes would hit a stand-in
// of the same file name, hence one file), MRGSBillingModule names them, and on their platforms
// billing stays the stub.
package games.my.mrgs.billing;

final class AmazonBilling {
    private AmazonBilling() {
    }

    static MRGSBilling newInstance() {
        return BillingStub.newInstance();
    }
}

final class FacebookCloudBilling {
    private FacebookCloudBilling() {
    }

    static MRGSBilling newInstance() {
        return BillingStub.newInstance();
    }
}

final class HuaweiBilling {
    private HuaweiBilling() {
    }

    static MRGSBilling newInstance() {
        return BillingStub.newInstance();
    }
}

final class SamsungBilling {
    private SamsungBilling() {
    }

    static MRGSBilling newInstance(MRGSSamsungBillingParams params) {
        return BillingStub.newInstance();
    }
}
