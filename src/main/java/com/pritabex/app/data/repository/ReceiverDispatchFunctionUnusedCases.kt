// Cases of ReceiverDispatchFunction.invoke that nothing constructs (no caller passes a FilesViewModel); kept out of the build.
        15 -> (receiver as FileShareViewModel).undoRevokeShareLink(argument as String)
        16 -> (receiver as FileShareViewModel).discardSecureShareImport(argument as SecureShareImportMetadata)
        18 -> (receiver as FileShareViewModel).verifyReviewedContactFileKey(argument as FileContactSecurityReview)
        19 -> (receiver as FileShareViewModel).acceptReviewedContactFileKey(argument as FileContactSecurityReview)
