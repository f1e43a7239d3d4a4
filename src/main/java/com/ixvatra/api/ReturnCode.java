/*
 * Integer result codes passed to listeners' onError. FAIL and DB_ERROR share the value 1, so a
 * receiver cannot tell them apart. UserInfoInNetwork forwards server codes 1 and 2 unchanged and
 * turns any other failure code into NETWORK_ERROR, while Volley transport errors arrive as
 * VOLLEY_ERROR.
 */
package com.ixvatra.api;

/********************************
 * 
 * 返回码
 * 
 *
 */
public interface ReturnCode {

    int SUCCESS = 0;                                        /**
                                                             * success
                                                             */
    
    int FAIL = 1;                                           /**
                                                             * fail
                                                             */
    
    int DB_ERROR = 1;                                       /**
                                                             * db error
                                                             */
    
    int PARA_ERROR = 2;                                     /**
                                                             * parameter error
                                                             */
    
    int VOLLEY_ERROR = 3;                                   /**
                                                             * volley error
                                                             */
    
    int NETWORK_ERROR = 4;                                  /**
                                                             * network error
                                                             */
}
