package pl.dortanex.mpos.tms.api.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSObjectBase;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTerminalParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSUserParametrizationResponse;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;

class ParametrizationFactory {

    private static final String DATECS_CONTACT_PREFIX = "613";
    private static final String DATECS_CONTACTLESS_PREFIX = "915";

    private List<POSCurrency> terminalCurrencies;
    private Set<EntryMode> availableTerminalEntryModes;
    private Set<TransactionType> availableTerminalTransactionTypes;
    private Set<TransactionType> availableUserTransactionTypes;
    private boolean dccEligible;

    public ParametrizationFactory(
            List<POSCurrency> terminalCurrencies,
            Set<EntryMode> availableTerminalEntryModes,
            Set<TransactionType> availableTerminalTransactionTypes,
            Set<TransactionType> availableUserTransactionTypes,
            boolean dccEligible) {
        if (terminalCurrencies == null)
            throw new NullPointerException("terminalCurrencies");
        if (availableTerminalEntryModes == null)
            throw new NullPointerException("availableTerminalEntryModes");
        if (availableTerminalTransactionTypes == null)
            throw new NullPointerException("availableTerminalTransactionTypes");
        if (availableUserTransactionTypes == null)
            throw new NullPointerException("availableUserTransactionTypes");
        this.terminalCurrencies = terminalCurrencies;
        this.availableTerminalEntryModes = availableTerminalEntryModes;
        this.availableTerminalTransactionTypes = availableTerminalTransactionTypes;
        this.availableUserTransactionTypes = availableUserTransactionTypes;
        this.dccEligible = dccEligible;
    }

    public static ParametrizationFactoryBuilder builder() {
        return new ParametrizationFactoryBuilder();
    }

    public POSParametrizationResponse getParametrization(POSParametrizationRequest request) {
        if (request == null) throw new NullPointerException("request");
        POSParametrizationResponse response = new POSParametrizationResponse();
        response.setApiVersion(POSObjectBase.CURRENT_API_VERSION);
        response.setResponseCode(POSResponseCode.SUCCESS);        
        if(request.getTerminalSerialNumber()!=null){
            POSTerminalParametrizationResponse terminalParametrization = getNeededTerminalParametrization(request.getTerminalSerialNumber());
            terminalParametrization.setCurrencies(terminalCurrencies);
            terminalParametrization.setDccEligible(dccEligible);
            terminalParametrization.setAvailableEntryModes(availableTerminalEntryModes);
            terminalParametrization.setAvailableTransactionTypes(availableTerminalTransactionTypes);
            response.setTerminalParams(terminalParametrization);
        }
        POSUserParametrizationResponse userParametrizationResponse = getUserParametrization();
        userParametrizationResponse.setAvailableTransactionTypes(availableUserTransactionTypes);
        response.setUserParams(userParametrizationResponse);
        return response;
    }

    private POSUserParametrizationResponse getUserParametrization() {
        POSUserParametrizationResponse userParametrization = new POSUserParametrizationResponse();
        userParametrization.setId("1017");
        userParametrization.setMerchantName("Demo Miura merchant");
        userParametrization.setMerchantCity("Warszawa");
        userParametrization.setMerchantDBA("Demo Miura merchant");
        userParametrization.setMerchantCountryCodeAlpha("POL");
        userParametrization.setMerchantCountryCodeNum("616");
        userParametrization.setUserLogin("demo.user@company.example");
        return userParametrization;
    }

    private POSTerminalParametrizationResponse getOldDatecsParametrization() {
        return TMSGsonFactory.newGson().fromJson("{\"TID\":\"11111788\",\"MID\":\"2100338610\",\"MCC\":\"1731\",\"emvParametrization\":{\"CHIP\":{\"params\":{},\"emvTags\":{\"tags\":{\"9F40\":\"6000b03001\",\"9F01\":\"123456123456\",\"9F35\":\"22\",\"9F33\":\"60f0c8\",\"9F1A\":\"0616\",\"9F39\":\"05\",\"9F15\":\"1234\"}},\"emvApplications\":{\"A0000000045010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000045010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000032010\":{\"name\":\"Visa Electron\",\"aid\":\"A0000000032010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"dc4004f800\",\"DF04\":\"0010000000\",\"DF15\":\"9f3704\",\"DF03\":\"dc4000a800\",\"9F09\":\"008c\"}}},\"A0000000034010\":{\"name\":\"Visa\",\"aid\":\"A0000000034010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"dc4004f800\",\"DF15\":\"9f3704\",\"DF04\":\"0010000000\",\"DF03\":\"dc4000a800\",\"9F09\":\"008c\"}}},\"A0000000035010\":{\"name\":\"Visa\",\"aid\":\"A0000000035010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"dc4004f800\",\"DF15\":\"9f3704\",\"DF04\":\"0010000000\",\"DF03\":\"dc4000a800\",\"9F09\":\"008c\"}}},\"A0000000043010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000043010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000044010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000044010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000043060\":{\"name\":\"Maestro\",\"aid\":\"A0000000043060\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000041010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000041010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000042010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000042010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000049999\":{\"name\":\"MasterCard\",\"aid\":\"A0000000049999\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"fc50acf800\",\"DF04\":\"0000000000\",\"DF15\":\"9f3704\",\"DF03\":\"fc50aca000\",\"9F09\":\"0002\"}}},\"A0000000031010\":{\"name\":\"Visa CR/DB\",\"aid\":\"A0000000031010\",\"emvTags\":{\"tags\":{\"9F1B\":\"00000000\",\"DF18\":\"9f02065f2a029a039c0195059f3704\",\"DF05\":\"dc4004f800\",\"DF15\":\"9f3704\",\"DF04\":\"0010000000\",\"DF03\":\"dc4000a800\",\"9F09\":\"008c\"}}}}},\"CONTACTLESS\":{\"params\":{},\"emvTags\":{\"tags\":{}},\"emvApplications\":{}}}}", POSTerminalParametrizationResponse.class);
    }

    private POSTerminalParametrizationResponse getContactlessDatecsParametrization() {
        return TMSGsonFactory.newGson().fromJson("{\"TID\":\"23208610\",\"MID\":\"2100172707\",\"MCC\":\"5399\",\"emvParametrization\":{\"CONTACTLESS\":{\"params\":{},\"emvTags\":{\"tags\":{\"9F35\":\"21\",\"9F1A\":\"0840\",\"9F33\":\"a06800\",\"5F36\":\"02\"}},\"emvApplications\":{\"A0000000043060\":{\"name\":\"Maestro\",\"aid\":\"A0000000043060\",\"emvTags\":{\"tags\":{\"DF8125\":\"000000050000\",\"9F7E\":\"\",\"DF8126\":\"000000030000\",\"9F6D\":\"0001\",\"DF8124\":\"000000030000\",\"9F1C\":\"\",\"DF8130\":\"0d\",\"DF8131\":\"00080000080020000004000004002000000100000100200000020000020020000000000000000700\",\"9F06\":\"a0000000043060\",\"DF810C\":\"02\",\"DF811E\":\"10\",\"DF812C\":\"00\",\"9F35\":\"14\",\"DF811A\":\"9f6a04\",\"9F33\":\"a06800\",\"DFC309\":\"00\"}}},\"A0000000041010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000041010\",\"emvTags\":{\"tags\":{\"DF8125\":\"000000050000\",\"DF8126\":\"000000020000\",\"9F6D\":\"0001\",\"DF8124\":\"000000030000\",\"DF8130\":\"0d\",\"DF8131\":\"00080000080020000004000004002000000100000100200000020000020020000000000000000700\",\"9F06\":\"a0000000041010\",\"DF810C\":\"02\",\"DF811E\":\"10\",\"DF812C\":\"00\",\"9F35\":\"14\",\"DF811A\":\"9f6a04\",\"9F33\":\"a06800\",\"DFC309\":\"00\"}}},\"A0000000031010\":{\"name\":\"Visa CR/DB\",\"aid\":\"A0000000031010\",\"emvTags\":{\"tags\":{\"DF810C\":\"03\",\"9F40\":\"6000005001\",\"9F1B\":\"00002710\",\"DFDE01\":\"9f660480000000\",\"9F33\":\"a06800\",\"DFC309\":\"00\",\"9F06\":\"a0000000031010\"}}}}},\"CHIP\":{\"params\":{},\"emvTags\":{\"tags\":{\"9F40\":\"6000b03001\",\"9F01\":\"123456123456\",\"9F35\":\"22\",\"9F1A\":\"0616\",\"9F33\":\"60f0c8\",\"9F39\":\"05\",\"9F15\":\"1234\"}},\"emvApplications\":{\"A0000000045010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000045010\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000032010\":{\"name\":\"Visa Electron\",\"aid\":\"A0000000032010\",\"emvTags\":{\"tags\":{\"DFC003\":\"dc4000a800\",\"DFC002\":\"dc4004f800\",\"DFC001\":\"0010000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"008c\"}}},\"A0000000034010\":{\"name\":\"Visa\",\"aid\":\"A0000000034010\",\"emvTags\":{\"tags\":{\"DFC003\":\"dc4000a800\",\"DFC002\":\"dc4004f800\",\"DFC001\":\"0010000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"008c\"}}},\"A0000000043010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000043010\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000044010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000044010\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000035010\":{\"name\":\"Visa\",\"aid\":\"A0000000035010\",\"emvTags\":{\"tags\":{\"DFC003\":\"dc4000a800\",\"DFC002\":\"dc4004f800\",\"DFC001\":\"0010000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"008c\"}}},\"A0000000043060\":{\"name\":\"Maestro\",\"aid\":\"A0000000043060\",\"emvTags\":{\"tags\":{\"DF8125\":\"000000050000\",\"DF8126\":\"000000030000\",\"9F6D\":\"0001\",\"9F7E\":\"\",\"DF8124\":\"000000030000\",\"9F1B\":\"00000000\",\"9F1C\":\"\",\"DF8130\":\"0d\",\"DF8131\":\"00080000080020000004000004002000000100000100200000020000020020000000000000000700\",\"9F06\":\"a0000000043060\",\"9F09\":\"0002\",\"DF810C\":\"02\",\"DFC003\":\"fc50aca000\",\"DF811E\":\"10\",\"DF812C\":\"00\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"DF811A\":\"9f6a04\",\"9F35\":\"14\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F33\":\"a06800\",\"DFC309\":\"00\"}}},\"A0000000041010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000041010\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000049999\":{\"name\":\"MasterCard\",\"aid\":\"A0000000049999\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000042010\":{\"name\":\"MasterCard\",\"aid\":\"A0000000042010\",\"emvTags\":{\"tags\":{\"DFC003\":\"fc50aca000\",\"DFC002\":\"fc50acf800\",\"DFC001\":\"0000000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"0002\"}}},\"A0000000031010\":{\"name\":\"Visa CR/DB\",\"aid\":\"A0000000031010\",\"emvTags\":{\"tags\":{\"DFC003\":\"dc4000a800\",\"DFC002\":\"dc4004f800\",\"DFC001\":\"0010000000\",\"9F1B\":\"00000000\",\"DFC006\":\"9f3704\",\"DFC005\":\"9f02065f2a029a039c0195059f3704\",\"9F09\":\"008c\"}}}}}}}", POSTerminalParametrizationResponse.class);       
    }

    private boolean checkPrefixMatching(String serial, String prefix) {
        return serial.toUpperCase().startsWith(prefix);
    }

    private POSTerminalParametrizationResponse getNeededTerminalParametrization(String terminalSerialNumber){
        if(terminalSerialNumber==null) throw new NullPointerException("terminalSerialNumber");
        if (checkPrefixMatching(terminalSerialNumber, DATECS_CONTACT_PREFIX))
            return getOldDatecsParametrization();
        else if (checkPrefixMatching(terminalSerialNumber, DATECS_CONTACTLESS_PREFIX))
            return getContactlessDatecsParametrization();
        else
            throw new IllegalArgumentException("Terminal is not supported");
    }

    @lombok.Generated
    public static class ParametrizationFactoryBuilder {
        private ArrayList<POSCurrency> terminalCurrencies;
        private ArrayList<EntryMode> availableTerminalEntryModes;
        private ArrayList<TransactionType> availableTerminalTransactionTypes;
        private ArrayList<TransactionType> availableUserTransactionTypes;
        private boolean dccEligible;

        ParametrizationFactoryBuilder() {
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableTerminalEntryMode(EntryMode availableTerminalEntryMode) {
            if (this.availableTerminalEntryModes == null) this.availableTerminalEntryModes = new ArrayList<EntryMode>();
            this.availableTerminalEntryModes.add(availableTerminalEntryMode);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableTerminalEntryModes(Collection<? extends EntryMode> availableTerminalEntryModes) {
            if (this.availableTerminalEntryModes == null) this.availableTerminalEntryModes = new ArrayList<EntryMode>();
            this.availableTerminalEntryModes.addAll(availableTerminalEntryModes);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableTerminalTransactionType(TransactionType availableTerminalTransactionType) {
            if (this.availableTerminalTransactionTypes == null) this.availableTerminalTransactionTypes = new ArrayList<TransactionType>();
            this.availableTerminalTransactionTypes.add(availableTerminalTransactionType);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableTerminalTransactionTypes(Collection<? extends TransactionType> availableTerminalTransactionTypes) {
            if (this.availableTerminalTransactionTypes == null) this.availableTerminalTransactionTypes = new ArrayList<TransactionType>();
            this.availableTerminalTransactionTypes.addAll(availableTerminalTransactionTypes);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableUserTransactionType(TransactionType availableUserTransactionType) {
            if (this.availableUserTransactionTypes == null) this.availableUserTransactionTypes = new ArrayList<TransactionType>();
            this.availableUserTransactionTypes.add(availableUserTransactionType);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder availableUserTransactionTypes(Collection<? extends TransactionType> availableUserTransactionTypes) {
            if (this.availableUserTransactionTypes == null)
                this.availableUserTransactionTypes = new ArrayList<TransactionType>();
            this.availableUserTransactionTypes.addAll(availableUserTransactionTypes);
            return this;
        }

        public ParametrizationFactory build() {
            List<POSCurrency> terminalCurrencies;
            switch (this.terminalCurrencies == null ? 0 : this.terminalCurrencies.size()) {  
                case 0:
                    terminalCurrencies = Collections.emptyList();
                    break;
                case 1:
                    terminalCurrencies = Collections.singletonList(this.terminalCurrencies.get(0));
                    break;
                default:
                    terminalCurrencies = Collections.unmodifiableList(new ArrayList<POSCurrency>(this.terminalCurrencies));
            }

            Set<EntryMode> availableTerminalEntryModes;
            switch (this.availableTerminalEntryModes == null ? 0 : this.availableTerminalEntryModes.size()) {
                case 0:
                    availableTerminalEntryModes = Collections.emptySet();
                    break;
                case 1:
                    availableTerminalEntryModes = Collections.singleton(this.availableTerminalEntryModes.get(0));
                    break;
                default:
                    // initial capacity large enough to hold all elements at the default load factor
                    int availableTerminalEntryModesSize = this.availableTerminalEntryModes.size() < 1073741824 ? 1 + this.availableTerminalEntryModes.size() + (this.availableTerminalEntryModes.size() - 3) / 3 : Integer.MAX_VALUE;
                    availableTerminalEntryModes = new LinkedHashSet<EntryMode>(availableTerminalEntryModesSize);
                    availableTerminalEntryModes.addAll(this.availableTerminalEntryModes);
                    availableTerminalEntryModes = Collections.unmodifiableSet(availableTerminalEntryModes);
            }

            Set<TransactionType> availableTerminalTransactionTypes;
            switch (this.availableTerminalTransactionTypes == null ? 0 : this.availableTerminalTransactionTypes.size()) {
                case 0:
                    availableTerminalTransactionTypes = Collections.emptySet();
                    break;
                case 1:
                    availableTerminalTransactionTypes = Collections.singleton(this.availableTerminalTransactionTypes.get(0));
                    break;
                default:
                    int availableTerminalTransactionTypesSize = this.availableTerminalTransactionTypes.size() < 1073741824 ? 1 + this.availableTerminalTransactionTypes.size() + (this.availableTerminalTransactionTypes.size() - 3) / 3 : Integer.MAX_VALUE;
                    availableTerminalTransactionTypes = new LinkedHashSet<TransactionType>(availableTerminalTransactionTypesSize);
                    availableTerminalTransactionTypes.addAll(this.availableTerminalTransactionTypes);
                    availableTerminalTransactionTypes = Collections.unmodifiableSet(availableTerminalTransactionTypes);
            }

            Set<TransactionType> availableUserTransactionTypes;
            switch (this.availableUserTransactionTypes == null ? 0 : this.availableUserTransactionTypes.size()) {
                case 0:
                    availableUserTransactionTypes = Collections.emptySet();
                    break;
                case 1:
                    availableUserTransactionTypes = Collections.singleton(this.availableUserTransactionTypes.get(0));
                    break;
                default:
                    int availableUserTransactionTypesSize = this.availableUserTransactionTypes.size() < 1073741824 ? 1 + this.availableUserTransactionTypes.size() + (this.availableUserTransactionTypes.size() - 3) / 3 : Integer.MAX_VALUE;
                    availableUserTransactionTypes = new LinkedHashSet<TransactionType>(availableUserTransactionTypesSize);
                    availableUserTransactionTypes.addAll(this.availableUserTransactionTypes);
                    availableUserTransactionTypes = Collections.unmodifiableSet(availableUserTransactionTypes);
            }

            boolean dccEligible = this.dccEligible;

            return new ParametrizationFactory(terminalCurrencies, availableTerminalEntryModes, availableTerminalTransactionTypes, availableUserTransactionTypes, dccEligible);
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder dccEligible(boolean dccEligible) {
            this.dccEligible = dccEligible;
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder terminalCurrencies(Collection<? extends POSCurrency> terminalCurrencies) {
            if (this.terminalCurrencies == null) this.terminalCurrencies = new ArrayList<POSCurrency>();
            this.terminalCurrencies.addAll(terminalCurrencies);
            return this;
        }

        public ParametrizationFactory.ParametrizationFactoryBuilder terminalCurrency(POSCurrency terminalCurrency) {
            if (this.terminalCurrencies == null) this.terminalCurrencies = new ArrayList<POSCurrency>();
            this.terminalCurrencies.add(terminalCurrency);
            return this;
        }

        @Override
        public String toString() {
            return "ParametrizationFactory.ParametrizationFactoryBuilder(terminalCurrencies=" + terminalCurrencies + ", availableTerminalEntryModes=" + availableTerminalEntryModes + ", availableTerminalTransactionTypes=" + availableTerminalTransactionTypes + ", availableUserTransactionTypes=" + availableUserTransactionTypes + ", dccEligible=" + dccEligible + ")";
        }
    }
}
