package com.rennoto.plugin.iap.amazon;

// The Amazon user that the Appstore signed in, and the user's marketplace.
public class UserIAPData {
        private String _amazonUserId;
        private String _amazonMarketplace;

        public UserIAPData(String amazonUserId, String amazonMarketplace)
        {
                _amazonUserId = amazonUserId;
                _amazonMarketplace = amazonMarketplace;
        }

        public String getAmazonUserId()
        {
                return _amazonUserId;
        }
}
