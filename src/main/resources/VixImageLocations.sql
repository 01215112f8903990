-- Schema of the VixImageLocations database (SQL Server)
CREATE TABLE Region (
	RegionID int NOT NULL PRIMARY KEY
);

INSERT INTO Region (RegionID) VALUES (1);

CREATE TABLE ImageLocation (
	ID int NOT NULL PRIMARY KEY,
	FilePath nvarchar(1024) NULL,
	RegionID int NOT NULL,
	URN nvarchar(512) NULL,
	ImageQuality int NOT NULL,
	ImageSize int NOT NULL,
	ImageFormat int NOT NULL,
	ProvidedImageCheckSum nvarchar(256) NULL,
	StoragePassword nvarchar(256) NULL,
	StorageUsername nvarchar(256) NULL,
	StorageSiteNumber nvarchar(32) NULL,
	EnteredDate datetime NULL
);
