package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

import unique.packagename.features.recharge.RechargeAmount;

/**
 * An abstract class dedicated exclusively for purposes of SOAP request.
 *
 *
 */
public abstract class SoapAction{
	
    /**
     * Gets the SOAP URL.
     *
     * @return {@link String}
     */
    public abstract String getUrl();
    
    /**
     * Gets the SOAP action.
     *
     * @return {@link String}
     */
    public abstract String getAction();
    
    /**
     * Prepare the instance of {@link SoapObject} as a request for SOAP
     *
     * @return {@link SoapObject}
     */
    public abstract SoapObject getRequest();
    
    /**
     * Parses the SOAP response.
     *
     * @param response the {@link SoapObject}
     * @return the instance of {@link Object} parsed from response {@link SoapObject}
     */
    public abstract Object parseResponse(SoapObject response);
    
    /**
     * Gets the SOAP namespace.
     *
     * @return {@link String}
     */
    public String getNamespace() {
        // The action strings of subclasses are this namespace followed by the method name.
        return "http://www.jalvatra.com/";
    }

    /**
     * Gets the SOAP name.
     *
     * @return {@link String}
     */
    public String getSoapName() {
        // This is the SOAP 1.1 envelope namespace URI.
        return "http://schemas.xmlsoap.org/soap/envelope/";
    }
    
    /**
	 * An implementation of {@link SoapAction} as a HTTP request to the SOAP server which gets the available auto charge
	 * amounts.
	 */
    public static class ChargeAmountsSoapAction extends SoapAction {
    	
    	@Override
        public String getUrl() {
            return "https://soap.example/osand/wsOnlineShop.asmx";
        }
    	
    	@Override
        public String getAction() {
            return "http://www.jalvatra.com/GetAutoChargeAmounts";
        }
    	
    	@Override
        public SoapObject getRequest() {
            SoapObject result = new SoapObject(getNamespace(), "GetAutoChargeAmounts");
            // Both values are sent as fixed Integer properties.
            result.addProperty("idClient", Integer.valueOf(- 1));
            result.addProperty("clientType", Integer.valueOf(32));
            return result;
        }
    	
    	@Override
    	 public Object parseResponse(SoapObject response) {
    		 // Each property must be a SoapObject carrying Amount and Description attributes. A
    		 // non-numeric Amount throws NumberFormatException. Output order follows the response.
    		 RechargeAmount[] rechargeAmounts = new RechargeAmount[response.getPropertyCount()];
    		 for (int i = 0; i < response.getPropertyCount(); i++) {
    			 SoapObject property = (SoapObject)response.getProperty(i);
    			 Double amount = Double.parseDouble(property.getAttributeAsString("Amount"));
    			 String description = property.getAttributeAsString("Description");
    			 rechargeAmounts[i] = new RechargeAmount(amount, description);
    		 }
             // Callers receive a RechargeAmount[] typed as Object and must cast it.
             return rechargeAmounts;
    	 }
    }
    
}
